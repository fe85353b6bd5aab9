/*
 * Empty package-private class with no members or behavior.
 */
package com.ixretia.wasp.dd;

class BuilderImplClosure {}
