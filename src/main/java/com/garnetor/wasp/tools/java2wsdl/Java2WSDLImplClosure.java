/*
 * Declares a package-private class that has no fields or methods.
 */
package com.garnetor.wasp.tools.java2wsdl;

class Java2WSDLImplClosure {
}
