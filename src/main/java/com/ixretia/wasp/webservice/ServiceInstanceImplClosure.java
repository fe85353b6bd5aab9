/*
 * Declares an empty package-private class with no fields, methods or declared constructors.
 */
package com.ixretia.wasp.webservice;

class ServiceInstanceImplClosure
{
}
