/*
 * Declares a public class Http that has no fields or methods.
 */
package renvinia.nettools.trans.http;

public class Http {

}
