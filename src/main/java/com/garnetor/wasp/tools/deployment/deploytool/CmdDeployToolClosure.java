/*
 * Declares an empty package-private class that has no members.
 */
package com.garnetor.wasp.tools.deployment.deploytool;

class CmdDeployToolClosure {

}
