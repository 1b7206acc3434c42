package net.obsalio.ws;

/** Base of parameter and result structures, whose public fields are their content. */
public abstract class StructureTypeBase {
}
