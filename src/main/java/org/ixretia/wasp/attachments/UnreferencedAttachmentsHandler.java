package org.ixretia.wasp.attachments;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.activation.DataHandler;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.logging.Category;
import org.ixretia.wasp.handler.WaspGenericHandler;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * <p>Handles attachments that are not referenced by any "href" in the message.
 * Keeps the attachments of received messages and adds the attachments registered
 * through {@link #addAttachment} to outgoing messages.</p>
 * <p>For the client side, there is a special method {@link #releaseUnreferencedAttachments} to release temporary files.</p>  
 *
 */
public class UnreferencedAttachmentsHandler extends WaspGenericHandler {
	
	private static final Category LOG = Category.getCategory(UnreferencedAttachmentsHandler.class.getName());

	/**
	 * Key in the call-context data map where the attachments are stored;
	 * it contains either an instance of {@link InputAttachments} with the attachments
	 * of the received message, or a list of attachments to be sent. Intended for internal use only.
	 * @see Current#getCallContext()
	 * @see CallContext#getContextData()
	 */
	public static final String CONTEXT_DATA_KEY = UnreferencedAttachmentsHandler.class.getName()+".key";

	private String messageAttachmentType;
	
	/**
	 * <p>Creates new instance of this handler with explicitely defined message attachment type.</p>
	 * 
	 * @param typeOfAttachment Intended to be either "multipart/related" or "application/dime".
	 * If it is null, the attachment type of the request message is preserved.
	 *
	 */
	protected UnreferencedAttachmentsHandler(String typeOfAttachment) {
		// Only null and the two exact strings are accepted. Matching is case-sensitive, so
		// "Multipart/Related" is rejected.
		if (typeOfAttachment == null ||
			"multipart/related".equals(typeOfAttachment) ||
			"application/dime".equals(typeOfAttachment)) {

			this.messageAttachmentType = typeOfAttachment;
			
		} else {
			throw new IllegalArgumentException(
					"Parameter values can be only null, Message.CT_MULTIPART_RELATED or Message.CT_APPLICATION_DIME; not "+
					typeOfAttachment);
		}
	}

	/**
	 * <p>If some attachments were added to this call,
	 * they are added to the outgoing message.</p>
	 * 
	 */
	public boolean handleOutput(MessageContext messageContext) {
		Map contextData = Current.getCallContext().getContextData();
		Object stored = contextData.get(CONTEXT_DATA_KEY);
		List attachments = stored instanceof List ? (List) stored : null;
		if (attachments != null) {
			SOAPMessage message = ((SOAPMessageContext) messageContext).getMessage();
			// A null type keeps whatever attachment type the message already has. A non-null type
			// forces multipart or DIME encoding for the outgoing message.
			if (messageAttachmentType != null) {
				((WaspSOAPMessage) message).setAttachmentType(messageAttachmentType);
			}
			Iterator attIter = attachments.iterator();
			while (attIter.hasNext()) {
				Object next = attIter.next();
				AttachmentPart attPart = null;
				if (next instanceof InputStream) {
					// Raw streams carry no content type of their own, so they are labelled as
					// generic binary.
					attPart = message.createAttachmentPart(next, "application/octet-stream");

				} else if (next instanceof DataHandler) {
					attPart = message.createAttachmentPart((DataHandler) next);

				} else {
					// Other objects are skipped with a warning instead of failing the whole
					// message. Callers of addAttachment can only supply streams and DataHandlers,
					// so normally nothing reaches this branch.
					LOG.warn("Unrecognized class of object: "+next);
				}
				if (attPart !=  null) {
					message.addAttachmentPart(attPart);
				}
			}
		}
		// The key is removed even when nothing was sent, so attachments registered for one call
		// are not sent again on a later output using the same call context.
		contextData.remove(CONTEXT_DATA_KEY);
		return true;
	}

	/**
	 * <p>If the message has attachments, stores the message in the call-context data
	 * so that its attachments can be read later.</p>
	 * 
	 */
	public boolean handleInput(MessageContext messageContext) {
		WaspSOAPMessage soapMessage = (WaspSOAPMessage) ((SOAPMessageContext) messageContext).getMessage();
		// Messages without any attachment type are not recorded, so for them the getters return an
		// empty list.
		if (soapMessage.getAttachmentType() != null) {
			InputAttachments inputAttachments = new InputAttachments(soapMessage);
			// This replaces anything previously stored under the key in this call context.
			Current.getCallContext().getContextData().put(CONTEXT_DATA_KEY, inputAttachments);
		}
		return true;
	}
	
	/**
	 * <p>Registers attachments handler to the given processing.
	 * The type of message attachment (either "multipart/related" or
	 * "application/dime") will be preserved in output messages.</p>
	 * <p>Should be used on both client and server side.</p>
	 * 
	 * @param processing
	 */
	public static void registerUnreferencedAttachmentsHandler(Processing processing) {
		registerUnreferencedAttachmentsHandler(processing, null);
	}
	
	/**
	 * <p>Registers attachments handler to the given processing with explicitely
	 * declared message attachment type.</p>
	 * <p>Should be used on both client and server side.</p>
	 * 
	 * @param processing
	 * @param typeOfAttachment Intended to be either "multipart/related" or "application/dime".
	 * If it is null, the attachment type of the request message is preserved.
	 */
	public static void registerUnreferencedAttachmentsHandler(Processing processing, String typeOfAttachment) {
		// The handler is inserted into the processing's handler chain, and calling this twice
		// inserts two handlers.
		processing.getHandlers().insert(new UnreferencedAttachmentsHandler(typeOfAttachment));
	}
	
	/**
	 * <p>Returns the list of unreferenced attachments as a list
	 * of {@link javax.xml.soap.AttachmentPart}.</p>
	 * 
	 * @param callContext Current call-context.
	 * 					In case of a client processing, it is a call-context of
	 * 					{@link org.ixretia.wasp.webservice.ServiceClient#getCallContext()}.
	 * 					Returned objects are valid during lifetime
	 * 					of this call-context.
	 * @return List of attachments. 
	 */
	public static List getAttachmentParts(CallContext callContext) {
		return getAttachmentsInternal(callContext, null);
	}

	private static List getAttachmentsInternal(CallContext callContext, ObjectConvertor convertor) {
		Map contextData = callContext.getContextData();
		InputAttachments inAtts = getInputAttachments(contextData);
		if (inAtts == null) {
			// The shared immutable empty list is returned, so callers must not try to modify it.
			return Collections.EMPTY_LIST;

		} else {
			// Parts are read from the message lazily, so the returned list stays usable only while
			// the wrapped message has not been released.
			return new IteratorToListAdaptor(inAtts.message.getAttachments(), convertor);
		}
	}

	private static InputAttachments getInputAttachments(Map contextData) {
		Object data = contextData.get(CONTEXT_DATA_KEY);
		return data instanceof InputAttachments ? (InputAttachments) data : null;
	}

	/**
	 * <p>Returns the list of unreferenced attachments as a list
	 * of {@link org.garnetor.wasp.types.MessageAttachment}.</p>
	 * 
	 * @param callContext Current call-context.
	 * 					In case of a client processing, it is a call-context of
	 * 					{@link org.ixretia.wasp.webservice.ServiceClient#getCallContext()}.
	 * 					Returned objects are valid during lifetime
	 * 					of this call-context.
	 * @return List of attachments. 
	 */
	public static List getMessageAttachments(CallContext callContext) {
		return getAttachmentsInternal(callContext, TO_MESSAGE_ATTACHMENT);
	}

	/**
	 * <p>Returns the list of unreferenced attachments as a list
	 * of {@link java.io.InputStream}.</p>
	 * 
	 * @param callContext Current call-context.
	 * 					In case of a client processing, it is a call-context of
	 * 					{@link org.ixretia.wasp.webservice.ServiceClient#getCallContext()}.
	 * 					Returned objects are valid during lifetime
	 * 					of this call-context.
	 * @return List of attachments. 
	 */
	public static List getInputStreams(CallContext callContext) {
		return getAttachmentsInternal(callContext, TO_INPUT_STREAM);
	}
	
	/**
	 * <p>Closes unreferenced attachments in this call.</p>
	 * <p>In case this method is not called after the client service call,
	 * files used internally to hold larger attachments will not be deleted
	 * and lead to resource leaks.</p> 
	 * 
	 */
	public static void releaseUnreferencedAttachments(ServiceClient serviceClient) {
		Map contextData = serviceClient.getCallContext().getContextData();
		InputAttachments inAtts = getInputAttachments(contextData);
		if (inAtts != null) {
			// On the server side, release only drops the reference; the message itself is released
			// only for client processing.
			inAtts.release();
		}
		// The key is removed even when it held an outgoing list rather than received attachments.
		contextData.remove(CONTEXT_DATA_KEY);
	}
	
	/**
	 * <p>Method to add multiple attachments.</p>
	 * @param callContext Context of either client call or server request processing
	 * 			where the new attachment will be added.
	 * @param attachments Collection of attachments to be added; objects must be either {@link java.io.InputStream},
	 * 			{@link javax.activation.DataHandler} or {@link org.garnetor.wasp.types.MessageAttachment}.
	 * @throws IOException Thrown on IO errors.
	 * @throws IllegalArgumentException Thrown when the object in collection of attachments is neither of allowed types.
	 * @throws IllegalStateException Thrown on the client side if previous result was not released.
	 */
	public static void addAttachments(CallContext callContext, Collection attachments) throws IOException {
		Iterator attIter = attachments.iterator();
		while (attIter.hasNext()) {
			Object cAtt = attIter.next();
			if (cAtt instanceof InputStream) {
				addAttachment(callContext, (InputStream) cAtt);
				
			} else if (cAtt instanceof DataHandler) {
				addAttachment(callContext, (DataHandler) cAtt);
				
			} else if (cAtt instanceof MessageAttachment) {
				// Only the data stream is kept. The content id, location and type are discarded,
				// so the part is sent as application/octet-stream by handleOutput.
				addAttachment(callContext, ((MessageAttachment) cAtt).getData());
				
			} else {
				// Attachments added before the unrecognized element stay registered, because the
				// whole collection is not rolled back.
				throw new IllegalArgumentException(
						"Collection of attachments contains object of unrecognized class: "+
						cAtt);
			}
		}
	}
	
	/**
	 * <p>Method to add new attachment to the outgoing message.
	 * On the client side, this method can be called before the remote method is invoked.
	 * Attachments added on the server side are sent along with the response.</p>
	 * 
	 * @param callContext Context of either client call or server request processing
	 * 			where the new attachment will be added.
	 * @param attachment The attachment data; read from this stream
	 * 			to write to the outgoing SOAP message.
	 * @throws NullPointerException Thrown if the attachment is null.
	 * @throws IllegalStateException Thrown on the client side if previous result was not released.
	 */
	public static void addAttachment(CallContext callContext, InputStream attachment) {
		addAttachmentInternal(callContext, attachment);
	}
	
	/**
	 * <p>Method to add new attachment to the outgoing message.
	 * On the client side, this method can be called before the remote method is invoked.
	 * Attachments added on the server side are sent along with the response.</p>
	 * 
	 * @param callContext Context of either client call or server request processing
	 * 			where the new attachment will be added.
	 * @param attachment The attachment data to write to the outgoing SOAP message.
	 * @throws NullPointerException Thrown if the attachment is null.
	 * @throws IllegalStateException Thrown on the client side if previous result was not released.
	 */
	public static void addAttachment(CallContext callContext, DataHandler attachment) {
		addAttachmentInternal(callContext, attachment);
	}
	
	private static void addAttachmentInternal(CallContext callContext, Object attachment) {
		if (attachment == null) {
			throw new NullPointerException("Parameter attachment cannot be null");
		}
		Map contextData = callContext.getContextData();
		Object data = contextData.get(CONTEXT_DATA_KEY);
		// While InputAttachments is stored under the key, received attachments and outgoing
		// attachments share the same slot, so only one of them can be held at a time.
		if (data instanceof InputAttachments) {
			InputAttachments inData = (InputAttachments) data;
			if (inData.clientProcessing) {
				// On the client, the received message still holds resources until
				// releaseUnreferencedAttachments is called, and overwriting it here would lose the
				// only reference that can release them.
				throw new IllegalStateException(
					"Previous release was not released; see method UnreferencedAttachmentsHandler.releaseUnreferencedAttachments");
			} else {
				// On the server, the request's attachments are dropped in favour of a new list for
				// the response. After this call, getAttachmentParts and the related getters return
				// an empty list for this context.
				data = null;
			}
		}
		List attachments = (List) data;
		if (attachments == null) {
			// on the server side the received attachments are replaced by the list of attachments to send
			attachments = new ArrayList();
			contextData.put(CONTEXT_DATA_KEY, attachments);
		}
		// Attachments are sent in the order they were added, and the same object may be added more
		// than once.
		attachments.add(attachment);
	}
	
	/**
	 * Wrapper on the received {@link WaspSOAPMessage} holding its attachments;
	 * on the client side the message has to be released.
	 */
	private static class InputAttachments {
		WaspSOAPMessage message;
		boolean clientProcessing;
		public InputAttachments(WaspSOAPMessage message) {
			this.message = message;
			// processing type 1 is the client processing
			this.clientProcessing = Current.getProcessingType() == 1;
		}

		public String toString() {
			return getClass().getName() + (clientProcessing ?
				" client" : " server") + ": " + message;
		}
		
		void release() {
			// A null message marks the wrapper as already released, which makes repeated calls
			// harmless.
			if (message != null) {
				if (clientProcessing) {
					message.release();
				}
				message = null;
			}
		}
		
		/**
		 * This is a fallback only: it warns about and releases client messages the caller forgot
		 * to release. The timing depends on the garbage collector.
		 */
		public void finalize() throws Throwable {
			try {
				if (message != null && clientProcessing) {
					LOG.warn("Unreferenced attachmets were not released on the client side. This could lead to resource leaks!");
					release();
				}
			} finally {
				super.finalize();
			}
		}
	}

	/**
	 * <p>Lazy-loads List of unreferenced attachments on-demand.</p>
	 */
	private static class IteratorToListAdaptor extends AbstractSequentialList {

		// the iterator over the attachments, read into realList when first accessed
		private Iterator partIterator;
		// this list should not be used directly but through the iterator; it reads
		// from partIterator  
		private List realList = new ArrayList();
		// index of the last element read from partIterator into realList
		private int partIteratorPos = -1;

		private ObjectConvertor convertor;
		
		IteratorToListAdaptor(Iterator partIterator, ObjectConvertor convertor) {
			// A null source is rejected immediately so that later lazy reads cannot fail at some
			// unrelated point.
			if (partIterator == null) {
				throw new NullPointerException();
			}
			this.partIterator = partIterator;
			this.convertor = convertor;
		}

		private void loadUntil(int until) {
			// Reads parts one by one until the element at index "until" is cached or the source
			// runs out. For example, with partIteratorPos at -1 and until 2, it reads three parts,
			// indices 0 to 2, and leaves partIteratorPos at 2. A second call with a lower index
			// reads nothing.
			while (partIteratorPos < until && partIterator.hasNext()) {
				realList.add(partIterator.next());
				partIteratorPos++;
			}
		}

		private void loadAll() {
			loadUntil(Integer.MAX_VALUE);
		}

		private class ListIteratorImpl implements ListIterator {
			/** Index of next returned element. */
			int curIndex;

			ListIteratorImpl(int curIndex) {
				this.curIndex = curIndex;
			}

			public boolean hasNext() {
				loadUntil(curIndex);
				// The element at curIndex exists only if loading reached that index. If the source
				// ran out first, partIteratorPos stays below curIndex.
				return partIteratorPos >= curIndex;
			}

			public Object next() {
				loadUntil(curIndex);
				Object obj = realList.get(curIndex);
				if (convertor != null) {
					// realList keeps the raw AttachmentPart objects, and conversion runs on every
					// access. Reading the same index twice therefore yields two separate converted
					// objects, such as two fresh streams, rather than one shared instance.
					obj = convertor.convert(obj);
				}
				curIndex++;
				return obj;
			}

			public boolean hasPrevious() {
				return curIndex > 0;
			}

			public Object previous() {
				if (!hasPrevious()) {
					throw new NoSuchElementException();
				}
				curIndex--;
				// This reads straight from realList without loading, so it relies on the elements
				// before curIndex having been cached already.
				Object obj = realList.get(curIndex);
				if (convertor != null) {
					obj = convertor.convert(obj);
				}
				return obj;
			}

			public int nextIndex() {
				return curIndex;
			}

			public int previousIndex() {
				return curIndex - 1;
			}

			public void remove() {
				// The list mirrors the message parts, so changing it through the iterator is
				// refused.
				throw new UnsupportedOperationException("List is unmodifiable");
			}

			public void set(Object o) {
				throw new UnsupportedOperationException("List is unmodifiable");
			}

			public void add(Object o) {
				throw new UnsupportedOperationException("List is unmodifiable");
			}
		}

		public ListIterator listIterator(int index) {
			return new ListIteratorImpl(index);
		}

		public int size() {
			// If partIterator was not fully consumed, we must consume it here. 
			loadAll();
			return realList.size();
		}

	}
	
	private interface ObjectConvertor {
		Object convert(Object obj);
	}
	
	private static class AttachmentPartToMessageAttachment implements ObjectConvertor {
		public Object convert(Object obj) {
			AttachmentPart attPart = (AttachmentPart) obj;
			try {
				MessageAttachment msgAtt = new MessageAttachment();
				msgAtt.setContentId(attPart.getContentId());
				msgAtt.setContentLocation(attPart.getContentLocation());
				msgAtt.setContentType(attPart.getContentType());
				msgAtt.setData(attPart.getDataHandler().getInputStream());
				return msgAtt;
				
			} catch (IOException e) {
				LOG.error(e);
				// The failure is logged once here and then deferred. The list still has one entry
				// per part, and the error surfaces when the entry is read.
				return new FailedMessageAttachment(e);

			} catch (SOAPException e) {
				LOG.error(e);
				return new FailedMessageAttachment(new IOExceptionWrappingSOAPException(e));
			}
		}
	}
	
	private static class AttachmentPartToStream  implements ObjectConvertor {
		public Object convert(Object obj) {
			AttachmentPart attPart = (AttachmentPart) obj;
			try {
				return attPart.getDataHandler().getInputStream();

			} catch (IOException e) {
				LOG.error(e);
				return new FailedInputStream(e);

			} catch (SOAPException e) {
				LOG.error(e);
				return new FailedInputStream(new IOExceptionWrappingSOAPException(e));
			}
		}
	}
	
	private static final ObjectConvertor TO_MESSAGE_ATTACHMENT = new AttachmentPartToMessageAttachment();
	
	private static final ObjectConvertor TO_INPUT_STREAM = new AttachmentPartToStream();
	
	/**
	 * Stream standing for an attachment that could not be read; every access rethrows the failure.
	 */
	private static class FailedInputStream extends InputStream {
		
		private IOException toThrow;
		
		FailedInputStream(IOException toThrow) {
			this.toThrow = toThrow;
		}

		public int read() throws IOException {
			throw toThrow;
		}

		public int read(byte[] b) throws IOException {
			throw toThrow;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			throw toThrow;
		}

		public long skip(long n) throws IOException {
			throw toThrow;
		}

		public int available() throws IOException {
			throw toThrow;
		}

		/**
		 * Closing rethrows too, so try-with-cleanup code that closes this stream will raise the
		 * stored exception.
		 */
		public void close() throws IOException {
			throw toThrow;
		}
	}
	
	private static class IOExceptionWrappingSOAPException extends IOException {
		/**
		 * The original SOAPException is kept only for toString, because it is not passed on as the
		 * cause.
		 */
		private javax.xml.soap.SOAPException wrappedSoapException;

		IOExceptionWrappingSOAPException(javax.xml.soap.SOAPException wrappedSoapException) {
			super("Failed to get SOAPPart with SOAPException: "+wrappedSoapException.getMessage());
			if (wrappedSoapException == null) {
				throw new NullPointerException();
			}
			this.wrappedSoapException = wrappedSoapException;
		}

		public String toString() {
			return super.toString() + " WRAPPED: "+wrappedSoapException.toString();
		}
	}
	
	/**
	 * Attachment standing for one that could not be read; every access rethrows the failure.
	 */
	private static class FailedMessageAttachment extends MessageAttachment {
		  
		private IOException toThrow;
		  
		FailedMessageAttachment(IOException toThrow) {
			this.toThrow = toThrow;
		}

		public InputStream getData() throws IOException {
			throw toThrow;
		}

		public void setData(InputStream attachmentStream) throws IOException {
			throw toThrow;
		}

		public String getContentType() throws IOException {
			throw toThrow;
		}

		public void setContentType(String contentType) throws IOException {
			throw toThrow;
		}
		
		public String getContentId() throws IOException {
			throw toThrow;
		}

		public String getContentId(boolean autoGenerate) throws IOException {
			throw toThrow;
		}
		
		public void setContentId(String contentId) throws IOException {
			throw toThrow;
		}
		
		public String getContentLocation() throws IOException {
			throw toThrow;
		}
		
		public void setContentLocation(String contentLocation) throws IOException {
			throw toThrow;
		}
	}
}
