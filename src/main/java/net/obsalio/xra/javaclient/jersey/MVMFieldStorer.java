package net.obsalio.xra.javaclient.jersey;

import java.util.Iterator;

import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.JsonNode;

/** Stores a JSON value as form fields: arrays under the same name, objects' fields under name.field. */
final class MVMFieldStorer {

	static final MVMFieldStorer STORER = new MVMFieldStorer();

	void storeField(final MultivaluedMap<String, String> map, final String name, final JsonNode value) {
		if(value.isArray()) {
			for (JsonNode element : value) {
				storeField(map, name, element);
			}
		} else if(value.isObject()) {
			Iterator<String> fields = value.getFieldNames();
			while (fields.hasNext()) {
				String field = fields.next();
				storeField(map, name + "." + field, value.get(field));
			}
		} else {
			map.add(name, value.asText());
		}
	}
}
