/*
 * Decodes event records for the logger type that registerFactory names. The stream form peeks at
 * the first word to get the record's type and length, skips a split-word record of type 0x1f, and
 * otherwise reads the whole record into the reusable defaultBuffer. It then passes that buffer to
 * the array form, which fills an EventRecord from two header words and the payload after them.
 * wordBytes and defaultBuffer are reused by every call on an instance.
 */
package com.ti.dvt.energytrace.uia;

import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.ILoggerDecoder;
import com.ti.uia.host.core.ILoggerDecoderFactory;
import com.ti.uia.host.core.InputStream;
import com.ti.uia.host.core.InsufficientDataException;
import com.ti.uia.host.decoder.BaseLoggerDecoder;

import java.io.IOException;

public class LoggerDecoder extends BaseLoggerDecoder
{
	EventRecord defaultRec = new EventRecord();
	Endpoint endpoint = null;

	public static class Factory implements ILoggerDecoderFactory
	{
		@Override
		public ILoggerDecoder createInstance(Endpoint endpoint)	throws IFactory.FactoryException
		{
			return new LoggerDecoder(endpoint);
		}
	}
	/**
	 * Created on the first getFactory call and then shared by every registration.
	 */
	static Factory factory = null;
	
	public static Factory getFactory()
	{
		if (factory == null)
			factory = new Factory();
		return factory;
	}
	
	public static void registerFactory()
	{
		SessionManager.getDefault().registerLoggerDecoderFactory("ti.energytrace.LoggerEnergyTrace", LoggerDecoder.getFactory());
	}
	
	public LoggerDecoder(Endpoint endpoint)
	{
		this.endpoint = endpoint;
		// dec is the word decoder used below to turn the peeked bytes into a header word.
		setDec(endpoint.getTargetWordDecoder());
	}
	
	@Override
	public EventRecord decode(InputStream instream) throws InsufficientDataException
	{
		return super.decode(instream);
	}

	/**
	 * Holds one peeked header word and is reused on each call.
	 */
	private byte[] wordBytes = new byte[wordSize];
	ByteBuffer defaultBuffer = new ByteBuffer(this, 128);
	
	public int decode(EventRecord eventRecord, InputStream instream) throws InsufficientDataException
    {
		try
		{
	        int available = instream.available();
	        // Not even one header word has arrived, so the needed and available counts are
	        // reported and the caller can wait for more.
	        if (available == 0 || available < wordBytes.length)
	            throw new InsufficientDataException(wordBytes.length, available);
	        
	        /* 
	         * peek (instead of read) at the first word to get record length. 
	         * If we find that our buffer is smaller than the length of the 
	         * entire record, 
	         * we need to extend our buffer.
	         */
	        instream.peek(wordBytes, 0, wordBytes.length);
	        int dataWord = (int)dec.decodeBytes(wordBytes, 0, wordSize, false);
	        
	        // The >> on an int keeps the sign, so the test below keeps only the low five bits.
	        int type = mask(dataWord, 0xF8000000, 0) >> 27;

	        if ((type & 0x1f) == 0x1f)
	        {
	        	// We peeked at the word already, but now we skip it to consume the data.
	        	int len = mask(dataWord, 0x07FF0000, 0) >> 16;
	        	
	            // We have one split-word record here. 
	            eventRecord.type = 0x1f;
	            eventRecord.sequenceNum = 0;
	            eventRecord.payloadSize = 0;
	            // Returns the skipped length as the count consumed; no payload or args are built
	            // for this record.
	            instream.skip(len);
	            return len;
	        }
	        else
	        {
	        	// We peeked based on the assumption that we have a normal record,
	        	// not a split-word record.
	            int recLenInBytes = mask(dataWord, 0x07FFFFFF, 0);
	            
	            // A length below one word cannot hold even the header just peeked.
	            if (recLenInBytes < wordSize)
	            	throw new RuntimeException("Corrupted data.");
	            
	            // Only a peek has happened so far, so the stream is untouched and the whole record
	            // can be read once enough bytes arrive.
	            if (recLenInBytes > available || available == 0)
	                throw new InsufficientDataException(recLenInBytes, available);

	            // Use defaultBuffer to decode the record.
	            defaultBuffer.checkCapacity(recLenInBytes);
	            
	            // Read and consume the data
	            instream.read(defaultBuffer.getBuff(), 0, recLenInBytes);
	            int ret = decode(eventRecord, defaultBuffer.getBuff(), defaultBuffer.getOffset());
	            return ret;
	        }
		}
		catch (IOException e)
		{
			// An I/O failure reports zero bytes consumed.
			return 0;
		}
    }
	
	@Override
	public EventRecord decode(byte[] buff, int offset) throws InsufficientDataException
	{
		return super.decode(buff, offset);
	}

    /**
     * Expects the record's two header words at offset, and the payload is everything after them,
     * so with w-byte words a 5w-byte record has a 3w payload.
     */
    public int decode(EventRecord eventRecord, byte[] buff, int offset) throws InsufficientDataException
    {
    	ByteBuffer inputByteBuffer = new ByteBuffer(this);
    	inputByteBuffer.init(buff, offset);
    	
        int dataWord1 = inputByteBuffer.readInt();
        int dataWord2 = inputByteBuffer.readInt();
        
        eventRecord.reset();
        
        int recLenInBytes = mask(dataWord1, 0x07FFFFFF, 0);
        if (recLenInBytes > buff.length-offset)
        {
        	throw new InsufficientDataException(recLenInBytes, buff.length-offset);
        }

        if (recLenInBytes < wordSize)
        {
        	throw new RuntimeException("Corrupted or unrecognized data.");
        }
        
        eventRecord.type = mask(dataWord1, 0x1f, 27);
        eventRecord.priority = 0;
        eventRecord.recLength = recLenInBytes;
        eventRecord.payloadSize = recLenInBytes-2*wordSize;
        
        eventRecord.sequenceNum = mask(dataWord2, 0xFFFF, 0);
        eventRecord.eventID     = mask(dataWord2, 0xFFFF, 16);
        eventRecord.args = null;

        // Negative when the length covers one word but not two.
        if (eventRecord.payloadSize < 0)
        	throw new RuntimeException("Data corruption? Invalid payloadSize.");
        
        // A payload longer than maxArgs words keeps only its first maxArgs words as args. A
        // payload that is not whole words leaves args null, and the raw bytes below are copied in
        // every case.
        if (eventRecord.payloadSize > maxArgs * wordSize)
        {
        	// Payload larger than the argument area: read only the first maxArgs words.
        	eventRecord.args = new long[maxArgs];
            for (int i=0; i < maxArgs; i++)
            {
                dataWord1 = inputByteBuffer.readInt();
                eventRecord.args[i] = dataWord1;
            }
        }
        else if (eventRecord.payloadSize % wordSize == 0)
        {
        	// Payload is a whole number of words: read each as an argument.
            int numArgs = eventRecord.payloadSize / wordSize;
            if (numArgs < 0)
            	throw new RuntimeException("Data corruption? Invalid numArgs.");
        	eventRecord.args = new long[numArgs];
            for (int i=0; i < numArgs; i++)
            {
                dataWord1 = inputByteBuffer.readInt();
                eventRecord.args[i] = dataWord1;
            }
        }
        eventRecord.payload = new byte[eventRecord.payloadSize];
        // Starts at offset+recLen-payloadSize, which is offset plus two words, so payload and args
        // come from the same bytes.
        System.arraycopy(buff, offset+recLenInBytes-eventRecord.payloadSize, eventRecord.payload, 0, eventRecord.payloadSize);
        
        return eventRecord.recLength;
    }
}
