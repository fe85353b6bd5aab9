package org.ixretia.wasp.dd;

/**
 * Extension element declaring attributes to be generated to WSDL.
 */

public interface Attributes {

    /**
    * To which classes (parameters, headers wrapper,...) attributes needs to be added
    * @link aggregationByValue
    * @directed
    * @clientCardinality 1
    */
    Class[] getClasses();

    /**
     * Every collection in these interfaces follows one pattern: set takes a whole array, new is a
     * factory, add takes a single element.
     */
    void setClasses(Class[] classes);

    Class newClass();

    void addClass(Class clazz);

    /**
     * To which class (parameter, headers warpper,... ) attributes needs to be added
     */
    interface Class {

        /**
         * Name of the parameter class, header wrapper or other class that receives the attributes.
         */
        String getName();

        void setName(String name);

        /**
         * attributes to be added to class
         * @link aggregationByValue
         * @directed
         * @clientCardinality 1
         */
        Attribute[] getAttributes();

        void setAttributes(Attribute[] attributes);

        Attribute newAttribute();

        void addAttribute(Attribute attribute);

        /**
         * to which fields of class attributes needs to be added
         * @link aggregationByValue
         * @directed
         * @clientCardinality 1
         */
        Field[] getFields();

        void setFields(Field[] fields);

        Field newField();

        void addField(Field field);

        /**
         * to which methods of class attributes needs to be added
         * @link aggregationByValue
         * @directed
         * @clientCardinality 1
         */
        Method[] getMethods();

        void setMethods(Method[] methods);

        Method newMethod();

        void addMethod(Method method);

        /**
         * to which method of class attributes needs to be added
         */
        interface Method {

            /**
             * A method is identified by name only. No parameter types are carried, so overloads
             * cannot be told apart here.
             */
            String getName();

            void setName(String name);

            /**
             * attributes to be added to method
             * @link aggregationByValue
             * @directed
             * @clientCardinality 1
             */
            Attribute[] getAttributes();

            void setAttributes(Attribute[] attributes);

            Attribute newAttribute();

            void addAttribute(Attribute attrubute);

            /**
             * to which method parameters attributes needs to be updated
             * @link aggregationByValue
             * @directed
             * @clientCardinality 1
             */
            Parameter[] getParameters();

            void setParameters(Parameter[] parameters);

            Parameter newParameter();

            void addParameter(Parameter parameter);

            /**
             * to which parameter attributes needs to be added
             */
            public interface Parameter {

                /**
                 * Parameters are identified by position number, unlike classes, fields and
                 * methods, which use names.
                 */
                int getNumber();

                void setNumber(int number);

                /**
                 * atributes to be added to parameter
                 * @link aggregationByValue
                 * @directed
                 * @clientCardinality 1
                 */
                Attribute[] getAttributes();

                void setAttributes(Attribute[] attributes);

                Attribute newAttribute();

                void addAttribute(Attribute attribute);

            }
        }

        /**
         * to which field attributes needs to be added
         */
        public interface Field {

            String getName();

            void setName(String name);

            /**
             * atributes to be added to field
             * @link aggregationByValue
             * @directed
             * @clientCardinality 1
             */
            Attribute[] getAttributes();

            void setAttributes(Attribute[] attributes);

            Attribute newAttribute();

            void addAttribute(Attribute attribute);

        }

        /**
         * attribute itself
         */
        public interface Attribute {
            /**
             * An attribute is a plain pair of strings. Nested scopes (class, field, method,
             * parameter) all reuse this one type.
             */
            String getKey();

            void setKey(String key);

            String getValue();

            void setValue(String value);

        }
    }
}
