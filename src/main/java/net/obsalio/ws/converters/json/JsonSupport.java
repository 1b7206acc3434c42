package net.obsalio.ws.converters.json;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public final class JsonSupport {

	public static final ObjectMapper MAPPER = new ObjectMapper()
		.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL)
		.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false)
		.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
		// Only annotated creators, so that SensitiveString's constructor does not take its encrypted JSON form
		.setVisibility(JsonMethod.CREATOR, JsonAutoDetect.Visibility.NONE);

	private JsonSupport() {
	}

	public static ObjectNode createObjectNode() {
		return (MAPPER.createObjectNode());
	}

	public static ArrayNode createArrayNode() {
		return (MAPPER.createArrayNode());
	}

	public static JsonNode convertToJsonNode(final Object object) {
		return (MAPPER.valueToTree(object));
	}

	public static String storeTree(final JsonNode node) {
		try {
			return (MAPPER.writeValueAsString(node));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The object, or null with a message added to conversionErrors. */
	public static <T> T createFromJsonNode(final Class<T> cls, final JsonNode node, final List<String> conversionErrors,
			final String path) {
		try {
			return (MAPPER.readValue(node, cls));
		} catch (IOException e) {
			conversionErrors.add((path == null ? "" : path + ": ") + e.getMessage());
			return (null);
		}
	}

	/** As createFromJsonNode, into the subclass in cls's package that the node's "type" field names, if any. */
	public static <T> T createPolymorphFromJsonNode(final Class<T> cls, final JsonNode node,
			final List<String> conversionErrors, final String path) {
		Class<? extends T> target = cls;
		JsonNode type = node.get("type");
		if(type != null) {
			try {
				Class<?> named = Class.forName(cls.getPackage().getName() + "." + type.getTextValue());
				if(cls.isAssignableFrom(named)) {
					target = named.asSubclass(cls);
				}
			} catch (ClassNotFoundException e) {
				// Not a class of ours: keep the declared one
			}
		}
		return (createFromJsonNode(target, node, conversionErrors, path));
	}
}
