/*
 * Request signing: as if secure, as if unsecure, or not at all.
 */
package net.obsalio.xra.javaclient.jersey;

public enum SigningMode { SIGN_AS_IF_SECURE, SIGN_AS_IF_UNSECURE, DO_NOT_SIGN }
