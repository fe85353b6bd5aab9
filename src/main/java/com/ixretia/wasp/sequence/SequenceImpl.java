/*
 * Tracks one reliable-messaging sequence: which message numbers it holds, which are delivered, its
 * lifecycle state, expiration and length, and optionally a copy in a transactional message store.
 * Records enter through addMessageRecord, either from callers or while load replays the store, and
 * leave the undelivered map when confirmMessage marks them delivered; every state change is
 * reported to the registry. Persistent work runs as beginTransaction, then store on the sequence
 * and on records (records are only queued), then commitTransaction, which writes the queued
 * records and commits, or rollbackTransaction. SequenceMsgSerializer writes each record as its
 * number followed by provider bytes, while PersistentSequenceData carries the sequence-level
 * fields.
 */
package com.ixretia.wasp.sequence;

import com.garnetor.debug.Category;
import com.ixretia.msgstore.MsgRecord;
import com.ixretia.msgstore.MsgRecordTx;
import com.ixretia.msgstore.MsgSequenceTx;
import com.ixretia.msgstore.MsgSerializer;
import com.ixretia.msgstore.MsgStoreException;
import com.ixretia.msgstore.MsgStoreTransaction;
import com.ixretia.msgstore.MsgStoreTx;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.garnetor.util.LongSet;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Provider;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.sequence.SequenceException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointReference;

/**
 * Sequence implementation.
 */
public class SequenceImpl
	extends
		ISequence
{
    protected static final Category log = Category.getCategory(SequenceImpl.class.getName());
	/**
	 * Marks a length that has not been fixed yet; it is the only value setLength may replace with
	 * a different one.
	 */
	static final int UNKNOWN = -1;
	private String providerName;
	private Processing processing;
	private Serializable providerData;
	private State state;
	private String id;
	private boolean active = false;
	private boolean expired = false;
	private Date expires = null;
	/**
	 * currentLength is the highest message number added so far, while length stays UNKNOWN until
	 * setLength fixes it.
	 */
	private long length = UNKNOWN;
	private long currentLength = 0;
	/**
	 * Holds a per-thread number; because the holder is inheritable, threads started while a value
	 * is set begin with the parent's value.
	 */
	private InheritableThreadLocal currentMessageNumber = new InheritableThreadLocal();
	private boolean lastMessage;
	private long lastDeliveredrMessageNumber = 0;
	/**
	 * Undelivered records are keyed by Long message number; entries leave on confirmation or when
	 * the state becomes COMPLETE.
	 */
	private Map undeliveredMessageRecords;
	private LongSet deliveredMessageNumbers;
    private LongSet allMessageNumbers;
	SequenceRegistryImpl registry;
	boolean output = false;
	private boolean explicitConfirmation = false;
	/**
	 * Starts true exactly when a store was passed in; setPersistent(true) later demands a non-null
	 * store.
	 */
	private boolean persistent;
	private MsgStoreTx msgStore;
	private MsgSequenceTx msgSequence;
	/**
	 * Guards currentTransaction and the pending-record list; confirmMessage and setDelivered take
	 * this lock before the sequence monitor.
	 */
	private Object transactionLock = new Object();
	private MsgStoreTransaction currentTransaction;
	/**
	 * Records queued by MessageRecordImpl.store and written at commitTransaction; confirming a
	 * record removes it from this queue.
	 */
	private List messageRecordsToStore = new ArrayList(16);
    /**
     * These suffixes keep an output and an input sequence with the same ID under one processing
     * apart in the store.
     */
    final static String OUT_PREFIX = "-O-";
    final static String IN_PREFIX = "-I-";

    /**
	 * Constructor.
	 *
	 * @param id sequence ID
	 * @param processing the owner of the sequence (can be either ServiceClient or ServiceEndpoint)
	 * @param sender whether the sequence is output (on sender side)
	 * @param registry sequence registry
	 * @param msgStore msgStore to use for persistency (<code>null</code> means no persistency)
	 */
	public SequenceImpl(
		String id,
		Processing processing,
		boolean sender,
		SequenceRegistryImpl registry,
		MsgStoreTx msgStore)
	{
		this.processing = processing;
		this.output = sender;
		this.registry = registry;
		undeliveredMessageRecords = new HashMap();
		deliveredMessageNumbers = new LongSet();
        allMessageNumbers = new LongSet();
		this.msgStore = msgStore;
		this.id = id;
		// A sender-side sequence starts DELIVERED and a receiver-side one OPEN; expire() aborts a
		// sequence in either state.
		state = sender ? State.DELIVERED : State.OPEN;
		persistent = msgStore != null;
	}


	/**
	 * Loads the sequence and its message records from the persistent store.
	 *
	 * @param persistentName name of the sequence in the persistent store
	 *
	 * @return <code>true</code> if the sequence was loaded, <code>false</code>
	 * if such sequence does not exist in persistent store.
	 */
	public boolean load(String persistentName)
	{
		SequenceMsgSerializer msgSerializer = new SequenceMsgSerializer();
		try
		{
			// A null result means no stored sequence has this name, and the method returns false.
			msgSequence = (MsgSequenceTx) msgStore.getSequence(persistentName, msgSerializer);
			if(msgSequence != null)
			{
				// The serializer needs the sequence before any record is read, since its load
				// builds records through createMessageRecord.
				msgSerializer.setSequence(this);
				Serializable sequenceState = (Serializable) msgSequence.loadData();
				// Replaces id, state, direction and the other stored fields set by the
				// constructor, and forces persistence on.
				restoreState(sequenceState);
				if (providerName != null){
					Provider provider = registry.getProvider(providerName);
					if (provider == null){
						throw new RuntimeException("Trying to load sequence for non-existent provider " + providerName + " (persistent name = " + persistentName + ")");
					}
					// The provider must be set before iterating, because each record's provider
					// data is decoded by provider.loadMessageProviderData.
					msgSerializer.setProvider(provider);
					Iterator iterator = msgSequence.getMessages();
					while(iterator.hasNext())
					{
						MsgRecordTx msgRecord = (MsgRecordTx) iterator.next();
						MessageRecordImpl messageRecord = (MessageRecordImpl) msgRecord.loadData();
						// Metadata lives in its own store entry, so it is reattached here;
						// addMessageRecord then files the record as delivered or undelivered and
						// raises currentLength.
						messageRecord.metadata = (Metadata) msgRecord.loadMetadata();
						addMessageRecord(messageRecord);
					}
				}else{
					throw new RuntimeException("Can not load sequence with unknown provider name (persistent name = " + persistentName + ")");
				}
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (MsgStoreException e)
		{
			// Store and I/O failures are both rethrown unchecked, so load declares no checked
			// exceptions.
			throw new RuntimeWrappedException("Error loading sequence with persistent name " + persistentName, e);
		}
		catch (IOException e)
		{
			throw new RuntimeWrappedException("Error loading sequence with persistent name " + persistentName, e);
		}
	}


	public String getProviderName(){
		return providerName;
	}

	public void setProviderName(String providerName){
		this.providerName = providerName;
	}

	public Processing getProcessing(){
		return processing;
	}

	public Serializable getProviderData(){
		return providerData;
	}

	public void setProviderData(Serializable providerData){
		this.providerData = providerData;
	}

	/**
	 * Gets the delivered message number.
	 *
	 * @return message number of the last message delivered to the provider on target service
	 */
	public long getLastDeliveredMessageNumber()
	{
		return lastDeliveredrMessageNumber;
	}

	/**
	 * Sets delivered message number.
	 * @param messageNumber message number of the last message delivered to
	 * the provider on target service
	 */
	public void setLastDeliveredMessageNumber(long messageNumber)
	{
		lastDeliveredrMessageNumber = messageNumber;
	}

	public MessageRecord createMessageRecord(){
		return new MessageRecordImpl();
	}

	public void addMessageRecord(MessageRecord messageRecord){
		// For example, adding records 3 and then 1 leaves currentLength at 3; an undelivered
		// record whose number is already in the map replaces the earlier one.
		long messageNumber = messageRecord.getMessageNumber();
		synchronized(this)
		{
			if (messageNumber > currentLength)
			{
				currentLength = messageNumber;
			}
			
			allMessageNumbers.add(messageNumber);
				
			if (messageRecord.isDelivered())
			{
				deliveredMessageNumbers.add(messageNumber);
			}
			else
			{
				undeliveredMessageRecords.put(new Long(messageNumber), messageRecord);
			}
		}
	}

	/**
	 * Iterates the live map values rather than a snapshot, so removals made by confirmation show
	 * through.
	 */
	public Iterator getUndeliveredMessageRecords(){
		return undeliveredMessageRecords.values().iterator();
	}

	public LongSet getMessageNumbers(){
		return allMessageNumbers;
	}

	public State getState(){
		return state;
	}

	public void setState(State state){
		setState(state, null);
	}

	/**
	 * Only an actual change acts: setting the current state again sends no registry callback. The
	 * public overload passes a null exception.
	 */
	private void setState(State state, SequenceException exception){
		synchronized (this){
			if (state != this.state){
				State previousState = this.state;
				this.state = state;
		
				//Do actions for specific new state:
				switch (state.getValue()){
					//Remove undelivered message records in complete state
					//(destroy them permanently when in persistent sequence)
					case State._COMPLETE:{
						// In persistent mode, reaching COMPLETE with undelivered records left
						// throws IllegalStateException; otherwise the remaining records are
						// discarded.
						if (persistent){
							try{
								if (undeliveredMessageRecords.size() != 0){
									throw new IllegalStateException("Sequence with " + undeliveredMessageRecords.size() + " undelivered messages can not get to COMPLETE state!");
								}
								Iterator iterator = undeliveredMessageRecords.values().iterator();
			
								while (iterator.hasNext()){
									MsgRecordTx msgRecord = ((MessageRecordImpl) iterator.next()).msgRecord;
			
									if (msgRecord != null){
										msgRecord.destroyTx(currentTransaction);
									}
								}
							}catch (IOException e){
								throw new RuntimeWrappedException("Error removing persistent message records from complete sequence " + this, e);
							}
						}
						undeliveredMessageRecords.clear();
						break;
					}
				}
				// The registry receives the previous state and the cause, while the sequence
				// monitor is still held.
				registry.onSetState(this, previousState, exception);
			}
		}
	}

	public String getID(){
		return id;
	}

	public boolean isActive(){
		return active;
	}

	/**
	 * The registry hears about activation before the flag changes. The sequence is then published
	 * in or cleared from context data: a client uses its own context, an endpoint uses the current
	 * call context, and with no call context only the flag changes.
	 */
	public synchronized void setActive(boolean active){
		if(active)
		{
			registry.onActivation(this);
		}
		
		this.active = active;
		
		Map contextData;
		
		if(processing instanceof ServiceClient)
		{
			contextData = ((ServiceClient)processing).getContext().getContextData();
		}
		else
		{
			CallContext callContext = Current.getCallContext();
			if(callContext == null)
			{
				return;
			}
			contextData = callContext.getContextData();
		}
		
		// Output sequences go through the inherited setActiveOutputSequence; input sequences are
		// stored under the key "sequence.input".
		if(output)
		{
			setActiveOutputSequence(active ? this : null, contextData);
		}
		else
		{
			if(active)
			{
				contextData.put("sequence.input", this);
			}
			else
			{
				contextData.remove("sequence.input");
			}
		}
	}

	public boolean isPersistent(){
		return persistent;
	}

	/**
	 * Only a change acts; switching persistence off removes the stored copy of this sequence.
	 */
	public void setPersistent(boolean persistent){
		if (this.persistent != persistent){
			this.persistent = persistent;
			if (persistent){
				if (msgStore == null){
					throw new RuntimeException("Persistent store unavailable, can not use persistent sequences!");
				}
			}else{
				removeFromMsgStore();
			}
		}
	}

	public void abort(){
		SequenceException exception = new SequenceException("Sequence aborted.", this);
		abort(exception);
	}

	/**
	 * Aborting moves to BROKEN and passes the exception to the registry's state callback.
	 */
	public void abort(SequenceException exception){
		setState(State.BROKEN, exception);
	}

	/**
	 * The registry is told before the sequence is deactivated and moved to DESTROYED; calls on an
	 * already destroyed sequence do nothing.
	 */
	public void destroy(){
		synchronized (this){
			if (getState() != State.DESTROYED){
				registry.onDestroy(this);
				setActive(false);
				setState(State.DESTROYED);
			}
		}
	}

	public Date getExpires(){
		return expires;
	}

	/**
	 * The date is fixed once the sequence has expired or is BROKEN or DESTROYED; the registry is
	 * told of each accepted change.
	 */
	public void setExpires(Date expires){
		if (expired){
			throw new IllegalStateException("Can not change expiration date on already expired sequence!");
		}else if ((state == State.BROKEN) || (state == State.DESTROYED)){
			throw new IllegalStateException("Can not change expiration date on " + state + " sequence!");
		}else{
			this.expires = expires;
			registry.onSetExpires(this);
		}
	}

	/**
	 * Expiry is permanent. OPEN and DELIVERED sequences are aborted, and the stored copy is
	 * dropped in every state.
	 */
	public void expire(){
		synchronized (this){
			expired = true;
			//(expiration date can not be reset)
			if ((state == State.OPEN) || (state == State.DELIVERED)){
				abort(new SequenceException("Sequence expired in " + state + " state.", this));
			}
			removeFromMsgStore();
		}
	}

	public boolean isExpired(){
		return expired;
	}

	public long getLength(){
		return length;
	}

	public long getCurrentLength(){
		return currentLength;
	}

	/**
	 * For example, UNKNOWN to 5 is accepted, 5 to 5 is accepted, and 5 to 6 throws
	 * IllegalStateException.
	 */
	public void setLength(long length){
		if ((this.length != UNKNOWN) && (this.length != length)){
			throw new IllegalStateException("Can not change sequence length from " + this.length + " to " + length);
		}
		this.length = length;
	}

	public void setLastMessage(){
		lastMessage = true;
	}

	public boolean isLastMessage(){
		return lastMessage;
	}

	/**
	 * Once COMPLETE, records have been discarded, so the answer comes from length: with length 4,
	 * numbers 1 to 4 are DELIVERED and 0 or 5 are NOT_PRESENT. Otherwise the delivered set is
	 * checked first, then the undelivered map.
	 */
	public MessageState getMessageState(long messageNumber){
		if (state == State.COMPLETE){
			if ((messageNumber >= 1) && (messageNumber <= length)){
				return MessageState.DELIVERED;
			}else{
				return MessageState.NOT_PRESENT;
			}
		}else if (deliveredMessageNumbers.contains(messageNumber)){
			return MessageState.DELIVERED;
		}else if (undeliveredMessageRecords.containsKey(new Long(messageNumber))){
			return MessageState.NOT_DELIVERED;
		}else{
			return MessageState.NOT_PRESENT;
		}
	}

	/**
	 * Only undelivered records can be looked up, because delivered ones keep just their number.
	 */
	private MessageRecord getMessageRecord(long messageNumber){
		synchronized (this){
			return (MessageRecord) undeliveredMessageRecords.get(new Long(messageNumber));
		}
	}

	public boolean isOutput(){
		return output;
	}

	public long getCurrentMessageNumber(){
		Long value = (Long) currentMessageNumber.get();
		// Returns -1 when this thread has never set a number.
		return (value == null) ? -1 : value.longValue();
	}

	public void setCurrentMessageNumber(long currentMessageNumber){
		Long value = (Long) this.currentMessageNumber.get();
		if ((value == null) || (value.longValue() != currentMessageNumber)){
			this.currentMessageNumber.set(new Long(currentMessageNumber));
		}
	}

	public void setExplicitConfirmation(boolean explicitConfirmation){
		// Explicit confirmation is only allowed on input sequences.
		if (output && explicitConfirmation){
			throw new IllegalStateException("Can not enable explicit confirmation on output sequence!");
		}
		this.explicitConfirmation = explicitConfirmation;
	}

	public boolean isExplicitConfirmation(){
		return explicitConfirmation;
	}

	/**
	 * In COMPLETE, a number within 1..length returns quietly. Otherwise the number must still be
	 * in the undelivered map; a number already confirmed or never added ends in the
	 * IllegalStateException below.
	 */
	public void confirmMessage(long messageNumber)
		throws IllegalStateException
	{
		if (output){
			throw new IllegalStateException("Can not confirm message in output sequence!");
		}
		synchronized (transactionLock){
		synchronized (this){
			if (state == State.COMPLETE){
				if (getMessageState(messageNumber) != MessageState.NOT_PRESENT){
					//Was already delivered and removed
					return;
				}
			}else{
				MessageRecord messageRecord = getMessageRecord(messageNumber);
				if (messageRecord != null){
					if (!messageRecord.isDelivered()){
						// Marking the record delivered moves its number to the delivered set,
						// dequeues it and destroys its stored copy.
						messageRecord.setDelivered(true);
						boolean delivered = false;
						// Decided before the registry callback, so the callback sees the record
						// removed but the old state. For example, with length 3 and records 1 to 3
						// pending, confirming 3 last empties the map and moves to COMPLETE; with
						// length UNKNOWN it would move to DELIVERED.
						if ((state != State.COMPLETE) && (state != State.BROKEN) && (undeliveredMessageRecords.size() == 0)){
							delivered = true;
						}
						
						registry.onMessageConfirmation(this, messageNumber);
						
						if (delivered){
							if (length == UNKNOWN){
								setState(State.DELIVERED);
							}else{
								setState(State.COMPLETE);
							}
						}
					}
					return;
				}
			}
		}
		}
		throw new IllegalStateException("Message not present! (" + this + ", messageNumber " + messageNumber + ")");
	}

	public void confirmCurrentMessage()
		throws IllegalStateException
	{
		// With no number set on this thread, -1 is confirmed, which is never in range or in the
		// map, so this throws.
		confirmMessage(getCurrentMessageNumber());
	}

	public void beginTransaction(){
		// A no-op for non-persistent sequences. One transaction is open per sequence, not per
		// thread; a second begin throws and drops the reference to the pending one.
		if (persistent){
			synchronized (transactionLock){
				if (currentTransaction != null){
					currentTransaction = null;
					throw new RuntimeException("Can not begin new transaction until current transaction is not commited or rolled back (Thread.currentThread()="
						+ Thread.currentThread() + ")! " + this);
				}
				currentTransaction = msgStore.beginTransaction();
			}
		}
	}

	public void store(){
		if (persistent){
			State state = getState();
			//Don't create persistent sequence objects for expired,
			//broken or destroyed sequences
			if (isExpired() || (state == State.BROKEN) || (state == State.DESTROYED)){
				removeFromMsgStore();
			}else{
				registry.onStore(this);
				// Creates the store-side sequence on first use, then writes a snapshot of the
				// sequence fields in the open transaction; records are written separately at
				// commit.
				createMsgSequence();
				synchronized (transactionLock){
					try{
						msgSequence.storeDataTx(getStateToStore(), currentTransaction);
					}catch (IOException e){
						throw new RuntimeWrappedException("Error storing sequence " + this, e);
					}
				}
			}
		}
	}

	public void commitTransaction(){
		if (persistent){
			synchronized (transactionLock){
				//Save all pending message records:
				Iterator iterator = messageRecordsToStore.iterator();
				while (iterator.hasNext()){
					MessageRecordImpl messageRecord = (MessageRecordImpl) iterator.next();
					messageRecord.storeNow();
				}
				messageRecordsToStore.clear();
				try{
					msgStore.commitTransaction(currentTransaction);
				}catch (IOException e){
					throw new RuntimeWrappedException("Could not commit transaction pending on sequence " + this, e);
				}
				currentTransaction = null;
			}
		}
	}

	public void rollbackTransaction(){
		if (persistent){
			synchronized (transactionLock){
				try{
					// Queued records are not cleared here; they stay in messageRecordsToStore and
					// are written at the next commit.
					msgStore.rollbackTransaction(currentTransaction);
				}catch (IOException e){
					throw new RuntimeWrappedException("Could not rollback transaction pending on sequence " + this, e);
				}
				currentTransaction = null;
			}
		}
	}

	/**Creates the persistent name of this sequence: the prefix
	 * for its processing and direction followed by its ID.
	 *
	 * @return persistent name of the sequence
	 */
	private String getPersistentName(){
		return createPersistentNamePrefix(processing,
										  output) + id;
	}
	
	static String createPersistentNamePrefix(Processing processing, boolean output)
	{
		// For example, an output sequence of a client with ID "abc" is stored as "(client)-O-abc";
		// an endpoint uses its reference string as the prefix.
		String prefix = processing instanceof ServiceEndpoint ? new ServiceEndpointReference((ServiceEndpoint)processing).toString() : "(client)";
		return prefix + (output ? OUT_PREFIX : IN_PREFIX);
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();

		sb.append((output ? "output" : "input"));
		sb.append(" sequence(id=\"");
		sb.append(id);
		sb.append("\",provider=\"");
		sb.append((providerName == null ? "<unknown>" : providerName));
		sb.append("\",processing=\"");
		if (processing instanceof ServiceClient){
			sb.append("client:WSDL=\"");
			sb.append(((ServiceClient) processing).getWSDLLocation());
			sb.append("\"");
		}else if (processing instanceof ServiceEndpoint){
			sb.append("endpoint:path=\"");
			sb.append(((ServiceEndpoint) processing).getPath());
			sb.append("\"");
		}else{
			sb.append("<unknown>");
		}
		sb.append("\",state=");
		sb.append(state.toString());
		sb.append(',');
		// An inactive sequence prints "inactive" and an active one "active", through the shared
		// suffix.
		if (!active){
			sb.append("in");
		}
		sb.append("active,");
		if (persistent){
			sb.append("persistent,");
		}
		if (expired){
			sb.append("expired,");
		}
		if (expires != null){
			sb.append("expires=");
			sb.append(expires);
			sb.append(',');
		}
		Long msgNumber = (Long) currentMessageNumber.get();
		if (msgNumber != null){
			sb.append("currentMessageNumber=");
			sb.append(msgNumber.longValue());
			sb.append(',');
		}
		sb.append("length=");
		sb.append((length == UNKNOWN) ? "<unknown>" : Long.toString(length));
		if (explicitConfirmation){
			sb.append(",explicit confirmation on");
		}
		sb.append(')');
		return sb.toString();
	}

	Object getListenersLock(){
		// Exposes the pending-record list as a monitor object; it is distinct from transactionLock
		// and from the sequence itself.
		return messageRecordsToStore;
	}

	/**
	 * Being an inner class, a record reads the enclosing sequence's transaction, maps and queue.
	 * Its number and provider data are written once through the serializer, while its metadata is
	 * rewritten on each storeNow.
	 */
	private class MessageRecordImpl
		implements
			MessageRecord
	{
		/**
		 * Stored as a separate store entry through storeMetadataTx and reattached by load.
		 */
		private transient Metadata metadata = new Metadata();
		private long messageNumber;
		private Object providerData;
		private MsgRecordTx msgRecord;

		public MessageRecordImpl(){
		}

		public MessageRecordImpl(long messageNumber, boolean delivered, Serializable providerMetadata, Object providerData){
			metadata.delivered = delivered;
			metadata.providerMetadata = providerMetadata;
			this.messageNumber = messageNumber;
			this.providerData = providerData;
		}

		public long getMessageNumber(){
			return messageNumber;
		}

		public void setMessageNumber(long messageNumber){
			this.messageNumber = messageNumber;
		}

		public boolean isDelivered(){
			return metadata.delivered;
		}

		public void setDelivered(boolean delivered){
			// Only a change from false to true is accepted. The number moves from the map to the
			// delivered set, the record is dequeued, and the stored copy is destroyed in the
			// current transaction.
			if (metadata.delivered != delivered){
				metadata.delivered = delivered;
				if (!delivered){
					throw new IllegalStateException("Delivered message can not get to undelivered state!");
				}
				synchronized (transactionLock){
					synchronized (SequenceImpl.this){
						undeliveredMessageRecords.remove(new Long(messageNumber));
						messageRecordsToStore.remove(this);
						deliveredMessageNumbers.add(messageNumber);
					}
					//Destroy persistent message record
					try{
						if (msgRecord != null){
							msgRecord.destroyTx(currentTransaction);
						}
					}catch (IOException e){
						throw new RuntimeWrappedException("Error removing persistent message record from sequence " + SequenceImpl.this, e);
					}
				}
			}
		}

		public Serializable getProviderMetadata(){
			return metadata.providerMetadata;
		}

		public void setProviderMetadata(Serializable providerMetadata){
			metadata.providerMetadata = providerMetadata;
		}

		public Object getProviderData(){
			return providerData;
		}

		public void setProviderData(Object providerData){
			this.providerData = providerData;
		}

		public void store(){
			// Writing waits until commitTransaction; storing the same record twice queues it
			// twice, and the second write only refreshes metadata.
			if (persistent){
				synchronized (transactionLock){
					messageRecordsToStore.add(this);
				}
			}
		}

		private void storeNow(){
			createMsgSequence();
			try{
				// The first write creates the store record and writes its data once; later calls
				// only rewrite the metadata.
				if (msgRecord == null){
					msgRecord = msgSequence.createMessageRecordTx(currentTransaction);
					msgRecord.storeDataTx(this, currentTransaction);
				}
				msgRecord.storeMetadataTx(metadata, currentTransaction);
			}catch (MsgStoreException e){
				throw new RuntimeWrappedException("Error storing message record #" + messageNumber + " of sequence " + SequenceImpl.this, e);
			}catch (IOException e){
				throw new RuntimeWrappedException("Error storing message record #" + messageNumber + " of sequence " + SequenceImpl.this, e);
			}
		}

		private void setMsgRecord(MsgRecordTx msgRecord){
			this.msgRecord = msgRecord;
		}
	}

	/**
	 * Kept apart from the record data so the delivered flag can be updated without rewriting the
	 * provider data.
	 */
	private static class Metadata
		implements
			Serializable
	{
		private boolean delivered;
		private Serializable providerMetadata;
	}

	/**
	 * Writes each record as an 8-byte big-endian message number followed by whatever the provider
	 * writes; with no provider, only the number is written. Streams are closed after each call.
	 */
	public static class SequenceMsgSerializer
		implements
			MsgSerializer
	{
		private Provider provider;
		private ISequence sequence;

		public SequenceMsgSerializer(){
		}

		public SequenceMsgSerializer(Provider provider, ISequence sequence){
			this.provider = provider;
			this.sequence = sequence;
		}

		public void setProvider(Provider provider){
			this.provider = provider;
		}

		public void setSequence(ISequence sequence){
			this.sequence = sequence;
		}

		public void store(MsgRecord msgRecord, Object msg, OutputStream outputStream)
			throws IOException
		{
			MessageRecordImpl messageRecord = (MessageRecordImpl) msg;
			DataOutputStream out = new DataOutputStream(outputStream);
			out.writeLong(messageRecord.getMessageNumber());
			if (provider != null){
				provider.storeMessageProviderData(messageRecord.getProviderData(), out);
			}
			out.flush();
			out.close();
		}

		public Object load(MsgRecord msgRecord, InputStream inputStream)
			throws IOException
		{
			DataInputStream in = new DataInputStream(inputStream);
			MessageRecordImpl messageRecord = (MessageRecordImpl) sequence.createMessageRecord();
			// Attaching the store handle lets later storeNow and setDelivered calls reuse this
			// entry instead of creating a new one.
			messageRecord.setMsgRecord((MsgRecordTx) msgRecord);
			messageRecord.setMessageNumber(in.readLong());
			if (provider != null){
				messageRecord.setProviderData(provider.loadMessageProviderData(in));
			}
			inputStream.close();
			return messageRecord;
		}
	}

	/**
	 * Persistent sequence data.
	 */
	public static class PersistentSequenceData
		implements
			Serializable
	{
		private static final long serialVersionUID = 396248573112499033L;
		public String id;
		public int state;
		public boolean output;
		public Date expires;
		public boolean expired;
		public long length;
		public long currentLength;
		public long lastDeliveredrMessageNumber;
		public boolean explicitConfirmation;
		public LongSet deliveredMessageNumbers;
		public String providerName;
		private Serializable providerData;

		private PersistentSequenceData()
		{
		}

	}

	/**
	 * The delivered set and provider data are assigned by reference into the snapshot. Undelivered
	 * records and allMessageNumbers are left out because load rebuilds them from the stored
	 * records.
	 */
	private Serializable getStateToStore(){
		PersistentSequenceData data = new PersistentSequenceData();
		data.id = id;
		data.state = state.getValue();
		data.output = output;
		data.expires = expires;
		data.expired = expired;
		data.length = length;
		data.currentLength = currentLength;
		data.lastDeliveredrMessageNumber = lastDeliveredrMessageNumber;
		data.explicitConfirmation = explicitConfirmation;
		data.deliveredMessageNumbers = deliveredMessageNumbers;
		data.providerName = providerName;
		data.providerData = providerData;
		return data;
	}

	private void restoreState(Serializable restoredState) {
		PersistentSequenceData data = (PersistentSequenceData) restoredState;
		this.id = data.id;
		this.state = Sequence.State.fromValue(data.state);
		this.output = data.output;
		this.expires = data.expires;
		this.expired = data.expired;
		this.length = data.length;
		this.currentLength = data.currentLength;
		this.lastDeliveredrMessageNumber = data.lastDeliveredrMessageNumber;
		this.explicitConfirmation = data.explicitConfirmation;
		this.deliveredMessageNumbers = data.deliveredMessageNumbers;
		// Starts from the delivered numbers; undelivered numbers are added as load feeds stored
		// records through addMessageRecord.
		this.allMessageNumbers = new LongSet(data.deliveredMessageNumbers);
		this.providerName = data.providerName;
		this.providerData = data.providerData;
		this.persistent = true;
	}

	private void createMsgSequence(){
		synchronized (transactionLock){
			// Created lazily inside the current transaction; a sequence whose provider name
			// resolves to no registered provider cannot be stored.
			if (msgSequence == null){
				//Sequence is not persistent yet, create it first
				try{
					Provider provider = registry.getProvider(providerName);
					if (provider == null) {
						throw new RuntimeException("Can not store sequence untouched by Sequence API provider! " + this);
					}
					msgSequence = msgStore.createSequenceTx(getPersistentName(), new SequenceMsgSerializer(provider, this), currentTransaction);
				}catch (MsgStoreException e){
					throw new RuntimeWrappedException("Error creating persistent sequence for sequence " + this, e);
				}
			}
		}
	}

	private void removeFromMsgStore(){
		if (msgStore != null){
			String persistentName = getPersistentName();
			// Acts only when a store-side sequence handle exists; clearing the handle makes a
			// later store recreate the sequence.
			if (msgSequence != null){
				try{
					msgStore.destroySequence(persistentName);
					msgSequence = null;
				}catch (MsgStoreException e){
					throw new RuntimeWrappedException("Error removing sequence from persistent store " + this, e);
				}
			}
		}
	}
}
