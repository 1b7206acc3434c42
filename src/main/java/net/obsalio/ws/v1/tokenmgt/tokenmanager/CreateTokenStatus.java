/*
 * Status entry that createToken adds to its status list, with no fields.
 */
package net.obsalio.ws.v1.tokenmgt.tokenmanager;

import net.obsalio.ws.PolymorphBase;

public class CreateTokenStatus extends PolymorphBase {
}
