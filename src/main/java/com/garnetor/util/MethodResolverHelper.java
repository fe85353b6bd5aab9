/*
 * Turns a text descriptor such as put(java.lang.Object,java.lang.Object) into the matching public
 * Method of a class, including inherited ones that getMethods reports. The name and argument type
 * names are parsed from the text and compared with each method's name and with Class.getName of
 * its parameter types. The first full match in getMethods order is returned.
 */
package com.garnetor.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class MethodResolverHelper {
    public static Method resolveMethod(Class clazz, String methodDescriptor) throws NoSuchMethodException {
        String trimMethod = methodDescriptor.trim();

        int posBeginArgs = trimMethod.indexOf('(');
        int posEndArgs = trimMethod.indexOf(')');

        // A malformed descriptor throws, but a well-formed one that names no existing method makes
        // the search below return null.
        if (posBeginArgs == -1 || posEndArgs == -1) {
            throw new NoSuchMethodException(
                "Invalid method descriptor " + methodDescriptor + ". It doesn't contain ( or )");
        }

        // parse the method name
        String methodName = trimMethod.substring(0, posBeginArgs);

        // parse the argument list
        ArrayList argList = new ArrayList();
        // Empty parentheses leave argList empty, so only a parameterless method can match. Tokens
        // are not trimmed, so a space after a comma becomes part of the type name and equals no
        // Class.getName.
        if (trimMethod.charAt(posBeginArgs + 1) != ')')
        {
            String args = trimMethod.substring(posBeginArgs + 1, posEndArgs);
            StringTokenizer tokenizer = new StringTokenizer(args, ",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int bracketCount = SignatureHelper.countBrackets(token);
                // Array types go through SignatureHelper with slashes turned into dots, because
                // Class.getName names arrays in descriptor form such as [Ljava.lang.String; rather
                // than String[].
                if (bracketCount > 0) {
                    argList.add(SignatureHelper.getSignature(token).replace('/', '.'));
                } else {
                    argList.add(token);
                }
            }
        }

        Method[] methodArray = clazz.getMethods();
        for (int i = 0; i < methodArray.length; i++) {
            Method method = methodArray[i];
            // Look in the methods list for one with the correct signature
            if (methodName.equals(method.getName())) {
                Class[] classes = method.getParameterTypes();
                if (classes.length == argList.size()) {
                    if (classes.length == 0) {
                        // No need to check further
                        return method;
                    } else {
                        // Recheck the parms by comparing the argument
                        // names with the class objects supplied by
                        // getParameterTypes()
                        boolean match = true;
                        for (int j = 0; j < classes.length; j++) {
                            Class classObj = classes[j];
                            String checkName = classObj.getName();
                            if (!checkName.equals((String)argList.get(j))) {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            return method;
                        }
                    }
                }
            }
        }

        return null;
    }

}
