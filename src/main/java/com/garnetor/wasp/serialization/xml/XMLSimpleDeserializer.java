package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.serialization.DeserializationException;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageProcessingException;

public final class XMLSimpleDeserializer implements XMLDeserializer {

    private static QName booleanQName =
        new QName("http://www.w3.org/2001/XMLSchema", "boolean");
    private static QName byteQName =
        new QName("http://www.w3.org/2001/XMLSchema", "byte");
    private static QName doubleQName =
        new QName("http://www.w3.org/2001/XMLSchema", "double");
    private static QName floatQName =
        new QName("http://www.w3.org/2001/XMLSchema", "float");
    private static QName integerQName =
        new QName("http://www.w3.org/2001/XMLSchema", "int");
    private static QName longQName =
        new QName("http://www.w3.org/2001/XMLSchema", "long");
    private static QName shortQName =
        new QName("http://www.w3.org/2001/XMLSchema", "short");
    private static QName stringQName =
        new QName("http://www.w3.org/2001/XMLSchema", "string");

    private static Set schemaPrimitives = new HashSet(29);
    private static Map primitives = new HashMap(29);

    private static class SimpleBoolean implements Simple {

        public Object deserialize(String value) throws DeserializationException {
            if ("true".equals(value) || "1".equals(value)) return Boolean.TRUE;
            if("false".equals(value) || "0".equals(value)) return Boolean.FALSE;
            throw new DeserializationException(
                "Unexpected boolean value : " + value);
        }
    }

    private static class SimpleByte implements Simple{

        public Object deserialize(String value)
            throws DeserializationException{

            return Byte.valueOf(value);
        }
    }

    private static class SimpleCharacter implements Simple{
        public Object deserialize(String value) {
            if (value == null || value.length() == 0) {
                value = "\u0000";// empty input maps to the NUL character
            }
            return new Character(value.charAt(0));
        }
    }

    private static class SimpleDouble implements Simple{


        public Object deserialize(String value)
            throws DeserializationException{

            if (value.equals("INF"))
                return new Double(Double.POSITIVE_INFINITY);
            if (value.equals("-INF"))
                return new Double(Double.NEGATIVE_INFINITY);
            if (value.equals("NaN"))
                return new Double(Double.NaN);
            try{
                return Double.valueOf(value);
            }catch(NumberFormatException fx){
                throw new DeserializationException(
                    "Unexpected double value : " + value, fx);
            }
        }
    }

    private static class SimpleFloat implements Simple{
        public Object deserialize(String value)
            throws DeserializationException{

            if (value.equals("INF"))
                return new Float(Float.POSITIVE_INFINITY);
            if (value.equals("-INF"))
                return new Float(Float.NEGATIVE_INFINITY);
            if (value.equals("NaN"))
                return new Float(Float.NaN);
            try{
                return Float.valueOf(value);
            }catch(NumberFormatException fx){
                throw new DeserializationException(
                    "Unexpected float value : " + value, fx);
            }
        }
    }

    private static class SimpleInteger implements Simple{
        public Object deserialize(String value) {
            return Integer.valueOf(value);
        }
    }

    private static class SimpleLong implements Simple{
        public Object deserialize(String value) {
            return Long.valueOf(value);
        }
    }

    private static class SimpleShort implements Simple{
        public Object deserialize(String value) {
            return Short.valueOf(value);
        }
    }

    private static class SimpleString implements Simple{
        public Object deserialize(String value) {
            return value;
        }
    }

    public Object deserialize(Tokenizer dataTokenizer, Token
                              currentToken, Class targetClass,
                              DeserializationContext context, DeserializationChain chain)
        throws MessageProcessingException {

        try {
            if ( ((SchemaContext)context).getCurrentConstructType()
                 == SchemaConstruct.ConstructType.MEMBER) {
                QName xsiType = SerializationHelper.getXsiType(dataTokenizer, currentToken);
                if (xsiType == null) {
                    xsiType = ((SchemaConstruct) ((SchemaContext) context)
                        .getCurrentConstructSchemaType()).getName();
                }

                if (schemaPrimitives.contains(xsiType)) {

                    Simple simpleSerializer = (Simple) primitives.get(targetClass);

                    if (simpleSerializer != null) {
                        // if next token is end element, we MUST return empty string
                        dataTokenizer.readToken(currentToken);
                        if (SerializationHelper.isNil(currentToken)) {
                            SerializationHelper.assertCanBeNil(
                                ((SchemaContext) context)
                                    .getCurrentSchemaConstruct(), currentToken);
                            dataTokenizer.next();
                            return null;
                        }
                        byte type = dataTokenizer.next();
                        Object toRet;
                        if (type == Tokenizer.CONTENT) {
                            toRet = simpleSerializer.deserialize(dataTokenizer.readContent());
                            dataTokenizer.next();
                        } else if (type == Tokenizer.END_TOKEN) {
                            toRet = simpleSerializer.deserialize("");
                        } else {
                            throw new MessageProcessingException(
                                "Bad message : expected text, got start of element {" +
                                    dataTokenizer.getNamespace() + "}" +
                                    dataTokenizer.getLocalName());
                        }

                        return toRet;
                    }

                }
            }

            XMLDeserializer deserializer =
                (XMLDeserializer) chain.getNextDeserializerAs(
                    "ixretia:xmlser/1.0");
            return deserializer.deserialize(dataTokenizer,
                                            currentToken,
                                            targetClass, context, chain );
        }catch(MessageProcessingException mpx) {
            throw mpx;
        }catch(RuntimeException rux) {
            throw rux;
        }catch(Exception x) {
            throw new MessageProcessingException(x);
        }
    }

    public void init(org.garnetor.config.Configurable conf) { }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }


    static Class booleanClass;
    static Class byteClass;
    static Class characterClass;
    static Class doubleClass;
    static Class floatClass;
    static Class integerClass;
    static Class longClass;
    static Class shortClass;
    static Class stringClass;

    static {

        primitives.put(booleanClass == null ? booleanClass=classForName("java.lang.Boolean") : booleanClass,new SimpleBoolean());
        primitives.put(byteClass == null ? byteClass=classForName("java.lang.Byte") : byteClass, new SimpleByte());
        primitives.put(characterClass == null ? characterClass=classForName("java.lang.Character") : characterClass, new SimpleCharacter());
        primitives.put(doubleClass == null ? doubleClass=classForName("java.lang.Double") : doubleClass, new SimpleDouble());
        primitives.put(floatClass == null ? floatClass=classForName("java.lang.Float") : floatClass, new SimpleFloat());
        primitives.put(integerClass == null ? integerClass=classForName("java.lang.Integer") : integerClass, new SimpleInteger());
        primitives.put(longClass == null ? longClass=classForName("java.lang.Long") : longClass, new SimpleLong());
        primitives.put(shortClass == null ? shortClass=classForName("java.lang.Short") : shortClass, new SimpleShort());
        primitives.put(stringClass == null ? stringClass=classForName("java.lang.String") : stringClass, new SimpleString());

        schemaPrimitives.add(booleanQName);
        schemaPrimitives.add(byteQName);
        schemaPrimitives.add(doubleQName);
        schemaPrimitives.add(floatQName);
        schemaPrimitives.add(integerQName);
        schemaPrimitives.add(longQName);
        schemaPrimitives.add(shortQName);
        schemaPrimitives.add(stringQName);
    }


    private interface Simple {
        Object deserialize(String value) throws DeserializationException;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}

/**
 * Type table:<br>
 * <table><tbody>
 *   <tr><th>XSD</th><th>Java</th></tr>
 *   <tr><td>boolean</td><td>Boolean</td></tr>
 *   <tr><td>byte    <td>Byte</td></tr>
 *   <tr><td>double  <td>Double</td></tr>
 *   <tr><td>float   <td>Float</td></tr>
 *   <tr><td>int     <td>Integer</td></tr>
 *   <tr><td>long    <td>Long</td></tr>
 *   <tr><td>short   <td>Short</td></tr>
 *   <tr><td>string  <td>String</td></tr>
 *   </tbody></table>
 */
