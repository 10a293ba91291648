/*
 * Unchecked exception that ServerIO throws when a request hits an IOException.
 */
package com.brirario.testapplication1.model;

public class NetworkException extends RuntimeException {

}
