/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixretia.wasp;

class ServiceManagerImplClosure {
}
