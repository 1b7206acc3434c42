/*
 * Token and secret pair, both SensitiveString, so JSON carries them encrypted.
 */
package net.obsalio.ws.v1.tokenmgt;

import net.obsalio.ws.SensitiveString;
import net.obsalio.ws.StructureTypeBase;

public class TokenCredentials extends StructureTypeBase {

	public SensitiveString token;
	public SensitiveString secret;
}
