package com.ixretia.wasp.soap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerWrapper;
import org.ixretia.wasp.webservice.Current;

/**
 * A {@link ProtocolDetector} implementation handling
 * HTTP-GET protocol. It utilizes the CallContext stored in {@link Current}
 * to determine whether {@link InputMessage} actually contains XML and thus
 * it should be handled.
 */
public class GETProtocolDetector implements ProtocolDetector {
    /**
     * Set by each successful canHandle call and returned by getTokenizer, so one detector instance
     * holds the tokenizer of the last accepted message only.
     */
    private Tokenizer tokenizer;

    /**
     * Checks whether the current call uses the HTTP-GET protocol and, if so,
     * wraps the tokenizer so that the message is presented as an envelope
     * (with a fault when the status code is 500).
     */
    public boolean canHandle(Tokenizer tk, InputMessage imsg) throws TokenizerException, IOException {
        // Without a call context there is no protocol hint to read, so the message is left to
        // other detectors.
        if (Current.getCallContext() == null) return false;

        // Only the "httpget" value of "wasp.xml.protocol" in the context data selects this
        // detector; any other value or a missing key returns false.
        if ("httpget".equals(Current.getCallContext().getContextData().get("wasp.xml.protocol"))) {
            // A 500 status means the response body is error content, so it is placed into a fault
            // detail before being wrapped in the envelope.
            boolean fault = imsg.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR;

            if (fault) {
                // The fault wrapper sits inside the envelope wrapper, giving Envelope, Body,
                // Fault, detail, then the original content.
                tokenizer = new EnvBodyInsertingTokenizer(new FaultInsertingTokenizer(tk));
            } else {
                tokenizer = new EnvBodyInsertingTokenizer(tk);
            }
            return true;
        } else return false;
    }

    public Tokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * Wraps the content of the underlying tokenizer in Envelope and Body elements.
     */
    public static class EnvBodyInsertingTokenizer extends TokenizerWrapper {
        private boolean envelopeInserted = false;
        private boolean bodyInserted = false;
        private boolean endEnvelope = false;
        private boolean endDocument = false;
        private boolean skipNext = true;

        public EnvBodyInsertingTokenizer(Tokenizer t) {
            super(t);
            // Starts at an UNKNOWN token so nothing is reported as current until next() emits the
            // synthetic Envelope start.
            Token token = new Token();
            token.type = Tokenizer.UNKNOWN;
            setCurrentToken(token);
        }

        /**
         * Emits in fixed order: Envelope start, Body start, the wrapped tokens, Body end, Envelope
         * end, then one END_DOCUMENT token. The flags are checked in that order, so changing it reorders
         * the output.
         */
        public byte next() throws TokenizerException, IOException {
            if (!envelopeInserted) {
                envelopeInserted = true;
                Token token = new Token();
                token.type = Tokenizer.START_TOKEN;
                token.localName = "Envelope";
                token.prefix = "e";
                token.uri = "http://ixretia.com/wasp/protocol/get";

                // Only the Envelope start declares the "e" prefix; later synthetic tokens reuse
                // it, so this mapping must stay on the outermost element.
                Map prefixMap = new HashMap();
                prefixMap.put("e", token.uri);

                setCurrentToken(token, prefixMap, new String[]{"e"});

                return token.type;
            } else if (!bodyInserted) {
                bodyInserted = true;
                Token token = new Token();
                token.type = Tokenizer.START_TOKEN;
                token.localName = "Body";
                token.prefix = "e";
                token.uri = "http://ixretia.com/wasp/protocol/get";
                setCurrentToken(token);

                return token.type;
            } else if (endEnvelope) {
                endEnvelope = false;
                endDocument = true;
                Token token = new Token();
                token.type = Tokenizer.END_TOKEN;
                token.localName = "Envelope";
                token.prefix = "e";
                token.uri = "http://ixretia.com/wasp/protocol/get";

                setCurrentToken(token);

                return token.type;
            } else if (endDocument) {
                endDocument = false;
                Token token = new Token();
                token.type = Tokenizer.END_DOCUMENT;
                setCurrentToken(token);

                return token.type;
            } else {
                byte b;

                // The wrapped tokenizer has already been advanced to its first token, so on the
                // first pass its current state is taken instead of calling next(), which would
                // lose that token.
                if (skipNext) {
                    skipNext = false;
                    setCurrentState(null);
                    b = getTokenizer().currentState();
                } else b = super.next();

                // An END_DOCUMENT token from the wrapped tokenizer is held back and replaced by the Body
                // end; the flag then emits Envelope end and the final END_DOCUMENT token on later calls.
                switch (b) {
                    case Tokenizer.END_DOCUMENT:
                        endEnvelope = true;
                        Token token = new Token();
                        token.type = Tokenizer.END_TOKEN;
                        token.localName = "Body";
                        token.prefix = "e";
                        token.uri = "http://ixretia.com/wasp/protocol/get";

                        setCurrentToken(token);

                        return token.type;
                }
                return b;
            }
        }
    }

    /**
     * Wraps the content of the underlying tokenizer in a SOAP Fault element,
     * placing it into the fault detail.
     */
    public static class FaultInsertingTokenizer extends TokenizerWrapper {
        /**
         * These flags drive the same fixed-sequence pattern as the envelope wrapper: Fault,
         * faultcode with "e:Server", faultstring with "Server Error", detail, the wrapped tokens,
         * detail end, Fault end, then END_DOCUMENT.
         */
        private boolean faultInserted = false;
        private boolean faultCodeInserted = false;
        private boolean faultCodeContentInserted = false;
        private boolean faultStringInserted = false;
        private boolean faultStringContentInserted = false;
        private boolean detailInserted = false;

        private boolean endFault = false;
        private boolean endFaultCode = false;
        private boolean endFaultString = false;
        private boolean endDocument = false;
        private boolean skipNext = true;

        public FaultInsertingTokenizer(Tokenizer t) {
            super(t);
            Token token = new Token();
            token.type = Tokenizer.UNKNOWN;
            setCurrentToken(token);
        }

        /**
         * Gets the next Token
         *
         * @return the next Token
         */
        public byte next() throws TokenizerException, IOException {
            if (!faultInserted) {
                faultInserted = true;
                Token token = new Token();
                token.type = Tokenizer.START_TOKEN;
                token.localName = "Fault";
                token.prefix = "e";
                token.uri = "http://ixretia.com/wasp/protocol/get";
                setCurrentToken(token);
                return token.type;
            } else if (!faultCodeInserted) {
                faultCodeInserted = true;
                Token token = new Token();
                token.type = Tokenizer.START_TOKEN;
                token.localName = "faultcode";
                // The fault child elements use an empty namespace, unlike Fault itself, which uses
                // the "e" prefix declared by the enclosing envelope.
                token.uri = "";
                setCurrentToken(token);
                return token.type;
            } else if (!faultCodeContentInserted) {
                faultCodeContentInserted = true;
                // CONTENT with setCurrentContent reports text content; the flag set here makes the
                // next call close faultcode.
                endFaultCode = true;
                setCurrentContent("e:Server");
                return Tokenizer.CONTENT;
            } else if (endFaultCode) {
                endFaultCode = false;

                Token token = new Token();
                token.type = Tokenizer.END_TOKEN;
                token.localName = "faultcode";
                token.uri = "";

                setCurrentToken(token);

                return token.type;
            } else if (!faultStringInserted) {
                faultStringInserted = true;
                Token token = new Token();
                token.type = Tokenizer.START_TOKEN;
                token.localName = "faultstring";
                token.uri = "";
                setCurrentToken(token);
                return token.type;
            } else if (!faultStringContentInserted) {
                faultStringContentInserted = true;
                endFaultString = true;
                setCurrentContent("Server Error");
                return Tokenizer.CONTENT;
            } else if (endFaultString) {
                endFaultString = false;

                Token token = new Token();
                token.type = Tokenizer.END_TOKEN;
                token.localName = "faultstring";
                token.uri = "";
                setCurrentToken(token);

                return token.type;
            } else if (!detailInserted) {
                detailInserted = true;
                Token token = new Token();
                token.type = Tokenizer.START_TOKEN;
                token.localName = "detail";
                token.uri = "";
                setCurrentToken(token);
                return token.type;
            } else if (endFault) {
                endFault = false;
                endDocument = true;
                Token token = new Token();
                token.type = Tokenizer.END_TOKEN;
                token.localName = "Fault";
                token.prefix = "e";
                token.uri = "http://ixretia.com/wasp/protocol/get";
                setCurrentToken(token);

                return token.type;
            } else if (endDocument) {
                Token token = new Token();
                token.type = Tokenizer.END_DOCUMENT;
                setCurrentToken(token);

                return token.type;
            } else {
                byte b;

                // Same first-pass rule as the envelope wrapper: use the wrapped tokenizer's
                // current token rather than skipping it.
                if (skipNext) {
                    skipNext = false;
                    setCurrentState(null);
                    b = getTokenizer().currentState();
                } else b = super.next();

                switch (b) {
                    case Tokenizer.END_DOCUMENT:
                        endFault = true;
                        Token token = new Token();
                        token.type = Tokenizer.END_TOKEN;
                        token.localName = "detail";
                        token.uri = "";
                        setCurrentToken(token);
                        return token.type;
                }
                return b;
            }
        }
    }
}
