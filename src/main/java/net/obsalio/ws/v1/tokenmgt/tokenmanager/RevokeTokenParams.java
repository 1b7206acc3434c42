/*
 * Parameter structure for revokeToken, with no fields of its own.
 */
package net.obsalio.ws.v1.tokenmgt.tokenmanager;

import net.obsalio.ws.StructureTypeBase;

public class RevokeTokenParams extends StructureTypeBase {
}
