package net.obsalio.ws;

/** Base of structures whose JSON names their concrete class in a "type" field. */
public abstract class PolymorphBase extends StructureTypeBase {
}
