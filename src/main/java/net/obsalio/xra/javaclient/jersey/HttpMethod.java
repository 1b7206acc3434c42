/*
 * The four HTTP verbs onto which resource calls are mapped.
 */
package net.obsalio.xra.javaclient.jersey;

public enum HttpMethod { GET, PUT, POST, DELETE }
