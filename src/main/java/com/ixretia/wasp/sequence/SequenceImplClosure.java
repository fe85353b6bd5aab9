/*
 * Declares an empty package-private class with no members.
 */
package com.ixretia.wasp.sequence;

class SequenceImplClosure {}
