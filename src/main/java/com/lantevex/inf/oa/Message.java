package com.lantevex.inf.oa;

import com.lantevex.inf.utl.Log;
import com.lantevex.inf.utl.StructuredSet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/Message.java#3 $
 * @hidden
 */

class Message {
  private static final String perforceId = "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/Message.java#3 $";

  //------------------------------------------------------
  // DATA
  //------------------------------------------------------
  private int messageLength = 0;
  private int messageType = 0;
  /**
   * The default carries the protocol version bits that validateHeader checks on the receiving
   * side.
   */
  private int options = OpenAccess.sessionProtocolVersion;
  private int serviceId = 0;
  private int sessionId = 0;
  private boolean encrypted = false;

  private StructuredSet javaSet = null;
  private static final Double ZERO = new Double(0.0);
  private StructuredSet rxJavaSet = null;
  private byte[] encodedStructuredSet = null;

  private int uncompressedLength = 0;

  // Static method for setting up optional String interning
  private static boolean internStrings;
  static {
    // Interning is turned on when the property is present, whatever its value. A SecurityException
    // leaves it off.
    internStrings = false;
    try {
      String value = System.getProperty("com.lantevex.FID_INTERN_STRINGS");
      if (null != value) internStrings = true;
    } catch (SecurityException se) {
    }
  }

  //------------------------------------------------------
  // MACRO TYPES
  //------------------------------------------------------
  /** Various session message types. */
  static final int
    OAM_NEW           = 1,
    OAM_DATA          = 2,
    OAM_END           = 3,
    OAM_ABORT         = 4,
    OAM_SERVICE_UP    = 128,
    OAM_SERVICE_DOWN  = 129,
    OAM_KEEP_ALIVE    = 130,

    HEADER_LENGTH     = 12;

  //------------------------------------------------------
  // PRIVATE METHODS
  //------------------------------------------------------

  // Mutable position reference used while decoding
  private class IntRef {
    int value = 0;
  }

  private class DateTime {
    long sec = 0;
    int usec = 0;
    int minsFromUCT = 0;  // Max of 1023 mins (17 hours)
    boolean minsFromUCTsign = false;
    boolean daylightSavings = false;
    private SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyyMMdd HH:mm:ss");

    DateTime() {
      dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Accepts "yyyyMMdd HH:mm:ss.uuuuuu +HHMM" followed by an optional 's' daylight-savings flag.
     * On any parse failure it returns false and leaves all fields zero, so the caller keeps the
     * value as a string.
     */
    boolean fromString(String datetime) {
      boolean result = false;
      StringTokenizer tokenizer = new StringTokenizer(datetime, " .");
      try {
        Date date = dateFormat.parse(tokenizer.nextToken() + " " + tokenizer.nextToken());
        usec = Integer.parseInt(tokenizer.nextToken());

        String offset = tokenizer.nextToken();
        // The offset token is a sign followed by HHMM. For example, "+0130" gives minsFromUCT 90.
        minsFromUCT = Integer.parseInt(offset.substring(1, 3)) * 60 +
                      Integer.parseInt(offset.substring(3, 5));
        minsFromUCTsign = (offset.charAt(0) == '-');
        daylightSavings = (offset.length() == 6 && offset.charAt(5) == 's');

        // The all-zero date is kept as sec 0, and toString maps sec 0 back to the same text. Any
        // other time is converted from wall-clock to epoch seconds by removing the offset. With
        // +0130, sec is 5400 less than the same wall-clock time read as GMT.
        if (datetime.startsWith("00000000 00:00:00")) sec = 0;
        else sec = date.getTime() / 1000 - (minsFromUCTsign ? -minsFromUCT : minsFromUCT) * 60;

        result = true;
      } catch (Exception e) {
        sec = 0;
        usec = 0;
        minsFromUCT = 0;
        minsFromUCTsign = false;
        daylightSavings = false;
      }
      return result;
    }

    @Override
    public String toString() {
      // The output is always 31 characters with a trailing 's' or space. An input of 30 characters
      // therefore comes back with a trailing space added.
      StringBuffer datetime = new StringBuffer(31);
      DecimalFormat decimalFormat = new DecimalFormat();

      if (sec != 0) {
        // The offset is added back so the GMT formatter prints the original wall-clock time rather
        // than the UTC time.
        datetime.append(dateFormat.format(new Date((sec + (minsFromUCTsign ? -minsFromUCT : minsFromUCT) * 60) * 1000)));
      }
      else {
        datetime.append("00000000 00:00:00");
      }

      decimalFormat.applyPattern("000000");
      datetime.append(".");
      datetime.append(decimalFormat.format(usec));

      decimalFormat.applyPattern("00");
      datetime.append(minsFromUCTsign ? " -" : " +");
      datetime.append(decimalFormat.format(minsFromUCT / 60));
      datetime.append(decimalFormat.format(minsFromUCT % 60));
      datetime.append(daylightSavings ? "s" : " ");

      return datetime.toString();
    }
  }

  /**
   *  Read and construct a Message from an InputStream.
   *
   * @param stream  DataInputStream to read from.
   *
   * @param linkCapabilities  Session protocol capabilities.
   *
   * @param linkEncoder  Capabilities encoder for session (if enabled).
   *
   * @throws IOException  If the size of Message exceeds maximum.
   *
   * @exeception InvalidItemException  If Message could not be constructed because
   *                                   a field contained an unknown type.
   */
  Message (DataInputStream stream, long linkCapabilities,
      StringEncoder linkEncoder) throws IOException,
      InvalidItemException, EncryptionException {

    this.linkCapabilities = linkCapabilities;

    // Header layout: 4-byte length, 1-byte type, 1-byte options, 2-byte service and 4-byte
    // session, which gives HEADER_LENGTH of 12. The length includes the header.
    messageLength = stream.readInt();
    messageType = stream.readUnsignedByte();
    options = stream.readUnsignedByte();
    serviceId = stream.readUnsignedShort();
    sessionId = stream.readInt();
    // The header is validated before the body is allocated, so an oversized length is rejected
    // before any buffer is created.
    validateHeader();

    if (messageLength > HEADER_LENGTH) {
      // We have a structured set to read
      javaSet = new StructuredSet();

      // Capability bit 4L means the peer uses SDSE encoding. The same test selects the encoder in
      // encode().
      if ((linkCapabilities & OpenAccess.SDS_ENCODE_V1_BIT) != 0) {
        decodeSdse1StructuredSet(linkEncoder, stream, messageLength - HEADER_LENGTH, javaSet);
      }
      else decodeStructuredSet(stream, messageLength - HEADER_LENGTH, javaSet);

      if (OpenAccess.isEncrypted(serviceId)) {
        // The structured set is encrypted - decode and un-decrypt it
        rxJavaSet = javaSet;  // Keep encrypted one
        javaSet = OpenAccess.decryptMessage(javaSet, messageType, options,
          sessionId, serviceId);
      }
    }
  }

  /**
   *  Read and construct a message from an InputStream.
   *
   * @param stream  DataInputStream  to read from.
   *
   * @param messageLength  Length of message (header + data)
   *
   * @param messageType    Message type
   *
   * @param options        Session protocol options field.
   *
   * @param sessionId      Session ID
   *
   * @param serviceId      Service ID
   *
   * @throws IOException  If the size of Message exceeds maximum.
   *
   * @exeception InvalidItemException  If Message could not be constructed because
   *                                   a field contained an unknown type.
   */
  Message (DataInputStream stream, int messageLength, int messageType,
      int options, int sessionId, int serviceId) throws IOException,
      InvalidItemException {

    if (messageLength > HEADER_LENGTH) {
      // Skip the header bytes; their values are passed in as arguments
      for (int i = 0; i < HEADER_LENGTH; i++) stream.readByte();
    }

    // Now assign values to private members
    this.messageLength = messageLength;
    this.messageType = messageType;
    this.options = options;
    this.serviceId = serviceId;
    this.sessionId = sessionId;

    validateHeader();

    if (this.messageLength > HEADER_LENGTH) {
      // We have a structured set to read
      javaSet = new StructuredSet();
      decodeStructuredSet(stream, this.messageLength - HEADER_LENGTH, javaSet);
    }
  }


  /**
   *  Construct a message with a bare header - e.g. KEEPALIVE
   *
   * @param messageType  Type of message.
   */
  Message (int messageType) {
    this.messageType = messageType;
  }

  /**
   *  Construct a basic message with the given type and service.
   *
   * @param messageType  Type of message.
   * @param serviceId    Service ID.
   */
  Message (int messageType, int serviceId) {
    this.messageType = messageType;
    this.serviceId = serviceId;
  }

 /**
  *  Construct a message from the given session message.
  *
  * @param message   New Session Message to construct the Java Message from.
  *
  * @param linkCapabilities  The capability bitset negotiated
  *                          when the session was initiated.
  *
  * @param linkEncoder  The SDSE state encoder used for encoding (sender side)
  */
  Message (SessionMessage message, long linkCapabilities,
      StringEncoder linkEncoder) {

    messageType     = message.getMessageType();
    serviceId       = message.getServiceId();
    sessionId       = message.getSessionId();
    javaSet         = message.getStructuredSet();
    encrypted       = message.isEncrypted();
    // ORed rather than assigned so the default version bits in options are kept.
    this.binOrOptions(message.getOptions());

    this.linkCapabilities = linkCapabilities;
    this.linkEncoder  = linkEncoder;
    // The plain encoding is stored now. encode() reuses it unless encryption or SDSE replaces it.
    messageLength     = calcEncodedStructuredSet();
  }

  /**
   * Encode the message.
   *
   * @throws EncryptionException  If the message being sent is encrypted
   *                              and could not be encrypted.
   */
  void encode() throws EncryptionException {
    // encode() must run before write() so that messageLength and encodedStructuredSet describe the
    // bytes sent. Messages without a set go out as a bare 12-byte header.
    if (null != javaSet) {
      if (encrypted) {
        // We must encrypt and store the structured set
        encodedStructuredSet = null;
        // javaSet is replaced by the encrypted set. The cleared buffer forces the encrypted set to
        // be re-encoded on the next line.
        calcEncryptedStructuredSet();
      }

      if (null == encodedStructuredSet) messageLength = calcEncodedStructuredSet();

      if ((linkCapabilities & OpenAccess.SDS_ENCODE_V1_BIT) != 0) {
        // Need to re-encode message using SDSE
        uncompressedLength = messageLength;
        messageLength = calcSdse1EncodedStructuredSet(linkEncoder);
      }
    }
    else {
      // No structured set to send
      messageLength = HEADER_LENGTH;
    }
  }

  /**
   *  Write an API Message to an OutputStream.
   *
   * @param stream Stream to write to.
   * @throws IOException If write fails.
   */
  void write (DataOutputStream stream) throws IOException {
    // Output the header
    stream.writeInt(messageLength);
    stream.writeByte((byte)messageType);
    stream.writeByte((byte)options);
    stream.writeShort((short)serviceId);
    stream.writeInt(sessionId);
    // When there is no body, only the header is written, and messageLength must then equal
    // HEADER_LENGTH.
    if (null != encodedStructuredSet) {
      stream.write(encodedStructuredSet);
    }
  }

  //------------------------------------------------------
  // PACKAGE METHODS
  //------------------------------------------------------
  final boolean isKeepAlive()     {return messageType == OAM_KEEP_ALIVE;}
  /**
   * Everything except keep-alive and service up/down belongs to a session.
   */
  final boolean isSessionMessage(){return messageType != OAM_KEEP_ALIVE &&
                                               messageType != OAM_SERVICE_DOWN &&
                                               messageType != OAM_SERVICE_UP;}
  final boolean isNew()           {return messageType == OAM_NEW;}
  final boolean isServiceUp()     {return messageType == OAM_SERVICE_UP;}
  final boolean isServiceDown()   {return messageType == OAM_SERVICE_DOWN;}
  final int getMessageType()      {return messageType;}
  final int getServiceId()        {return serviceId;}
  final int getSessionId()        {return sessionId;}
  final StructuredSet getStructuredSet(){return javaSet;}
  final int getOptions()          {return options;}
  final void binOrOptions(int bits){options |= bits;}

  //------------------------------------------------------
  // DECODE HELPER METHODS
  //------------------------------------------------------

  /**
   *  Decodes a structured set from the stream
   *
   * @param stream  Stream to read from.
   * @param ss      The decoded structured set to be populated.
   * @param length  The length (in bytes) of the encoded structured set.
   *
   * @return The number of bytes of the structured set read from the stream.
   */
  private int decodeStructuredSet(DataInputStream stream, int length, StructuredSet ss)
      throws IOException, InvalidItemException {
    byte[] message = new byte[length];
    stream.readFully(message);
    return decodeStructuredSet(message, 0, length, ss);
  }

  /**
   * The decoder that actually does the decoding.
   *
   * @param message The message (byte array) to be decoded.
   * @param start   The start position to start reading from message.
   * @param length  The length of the encoded structured set.
   * @param ss      The decoded structured set to be populated.
   * 
   * @return The number of bytes of the structured set read from the stream.
   */
  private int decodeStructuredSet(byte[] message, int start, int length,
      StructuredSet ss) throws InvalidItemException {
    int pos = start;
    int end = length + start;

    while (pos < end) {
      // The named flag is stripped so that only the field type and the array and big-count bits
      // select the case.
      byte type = (byte)(message[pos++] & ~SDS_NAMED);
      String name = readString(message, pos);
      // writeBytes sends each char as its low 8 bits, and readString maps each byte to a char from
      // 0 to 255. length() + 1 is therefore exactly the number of bytes consumed, including the
      // terminator.
      pos += name.length() + 1;

      switch (type) {
        case SDS_BYTE: {
          byte value = message[pos++];
          ss.addUnsafe(name, new Byte(value));
          break;
        }

        case SDS_REPSDS: {
          int oalen = readInt(message, pos);
          pos += SIZEOF_INT;
          checkLength(oalen, SIZEOF_BYTE, message, pos);
          StructuredSet value = new StructuredSet();
          pos += decodeStructuredSet(message, pos, oalen, value);
          ss.addRepeatingUnsafe(name, value);
          break;
        }

        case SDS_F64: {
          double val = Double.longBitsToDouble(readDoubleBits(message, pos));
          pos += SIZEOF_DOUBLE;
          // 0.0 and -0.0 both compare equal to 0 and are stored as the shared ZERO instance, so
          // -0.0 comes back as +0.0.
          if (val == 0) ss.addUnsafe(name, ZERO);
          else ss.addUnsafe(name, Double.valueOf(val));
          break;
        }

        case SDS_UNQSDS: {
          int oalen = readInt(message, pos);
          pos += SIZEOF_INT;
          checkLength(oalen, SIZEOF_BYTE, message, pos);
          StructuredSet value = new StructuredSet();
          pos += decodeStructuredSet(message, pos, oalen, value);
          ss.addUnsafe(name, value);
          break;
        }

        case SDS_STRING: {
          String value = readString(message, pos);
          pos += value.length() + 1;
          ss.addUnsafe(name, value);
          break;
        }

        case SDS_I32: {
          int value = readInt(message, pos);
          pos += SIZEOF_INT;
          ss.addUnsafe(name, Integer.valueOf(value));
          break;
        }

        case SDS_BYTE_ARRAY:
        // The type is a signed byte, so the big-count variant (bit 0x80) is negative and the case
        // label needs the same byte cast.
        case (byte) (SDS_BYTE_ARRAY | SDS_BIG_ARRAY_COUNT): {
          int size = 0;
          if ((type & SDS_BIG_ARRAY_COUNT) != 0) {
            size = readInt(message, pos);
            pos += SIZEOF_INT;
          }
          else {
            size = readShort(message, pos);
            pos += SIZEOF_SHORT;
          }
          // The count is checked against the remaining bytes before allocating, so a corrupt count
          // fails with InvalidItemException instead of creating a huge array.
          checkLength(size, SIZEOF_BYTE, message, pos);
          byte[] array = new byte[size];
          ByteBuffer.wrap(array).put(message, pos, size);
          pos += size;
          ss.addUnsafe(name, array);
          break;
        }

        case SDS_I32_ARRAY:
        case (byte) (SDS_I32_ARRAY | SDS_BIG_ARRAY_COUNT): {
          int size = 0;
          if ((type & SDS_BIG_ARRAY_COUNT) != 0) {
            size = readInt(message, pos);
            pos += SIZEOF_INT;
          }
          else {
            size = readShort(message, pos);
            pos += SIZEOF_SHORT;
          }

          checkLength(size, SIZEOF_INT, message, pos);
          for (int i = 0; i < size; i++) {
            ss.addRepeatingUnsafe(name, Integer.valueOf(readInt(message, pos)));
            pos += SIZEOF_INT;
          }
          break;
        }

        case SDS_STRING_ARRAY:
        case (byte) (SDS_STRING_ARRAY | SDS_BIG_ARRAY_COUNT): {
          int size = 0;
          if ((type & SDS_BIG_ARRAY_COUNT) != 0) {
            size = readInt(message, pos);
            pos += SIZEOF_INT;
          }
          else {
            size = readShort(message, pos);
            pos += SIZEOF_SHORT;
          }
          checkLength(size, SIZEOF_BYTE, message, pos);
          for (int i = 0; i < size; i++) {
            String value = readString(message, pos);
            ss.addRepeatingUnsafe(name, value);
            pos += value.length() + 1;
          }
          break;
        }

        default:
          throw new InvalidItemException("Unknown SDS type - " + type);
      }
    }

    return pos - start;
  }


  /**
   *  Encode and write a structured set to the given data output stream.
   *
   * @param out the stream to write to.
   * @param set The set to be encoded.
   *
   * @throws IOException  If encoding fails due to an underlying write failure.
   *
   * @exception InvalidItemException  If Message could not be constructed because
   *                                  a field contained an unknown type.
   */
  private void encodeStructuredSet(StructuredSet set, DataOutputStream out)
    throws IOException {
      Object value;
      for (String name : set.keySet()) {
        value = set.get(name);
        encodeField(name, value, out);
      }
  }

  /**
   *  Encode and emit a named field to the given data output stream.
   *
   * @param name  The name of the field.
   * @param value The value of the field.
   * @param out   The stream to write to.
   *
   * @throws IOException  If write fails.
   *
   * @exception InvalidItemException  If Message could not be constructed because
   *                                  a field contained an unknown type.
   */
  private void encodeField(String name, Object value, DataOutputStream out)
    throws IOException {

      byte typeByte;

      if (value.getClass().isArray()) {

        if (value.getClass().getComponentType() == StructuredSet.class) { //REPSDS

          StructuredSet[] sets = (StructuredSet[])value;

          for (int i=0; i<sets.length; i++) {
            ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
            DataOutputStream arrayOut = new DataOutputStream(arrayStream);
            encodeStructuredSet(sets[i], arrayOut);
            byte[] bytes = arrayStream.toByteArray();
            // Each element is written as a separate field with the same name. The decoder adds
            // them back one at a time with addRepeatingUnsafe, and an empty array writes nothing.
            out.writeByte(SDS_REPSDS | SDS_NAMED);
            out.writeBytes(name);
            out.writeByte(0);
            out.writeInt(bytes.length);
            out.write(bytes, 0, bytes.length);
          }
        }
        else if (value.getClass().getComponentType() == String.class) { //STRING ARRAY

          String[] array = (String[]) value;

          // Counts below 0x8000 use a 2-byte count, read back by readShort. Larger arrays set
          // SDS_BIG_ARRAY_COUNT and use 4 bytes.
          if (array.length < 0x8000) {
            out.writeByte(SDS_STRING_ARRAY | SDS_NAMED);
            out.writeBytes(name);
            out.writeByte(0);
            out.writeShort(array.length);
          }
          else {
            out.writeByte(SDS_STRING_ARRAY | SDS_NAMED | SDS_BIG_ARRAY_COUNT);
            out.writeBytes(name);
            out.writeByte(0);
            out.writeInt(array.length);
          }
          for (int i=0; i<array.length; i++) {
            out.writeBytes(array[i]);
            out.writeByte(0);
          }
        }
        else if (value.getClass().getComponentType() == Integer.class) { //INT ARRAY

          Integer[] array = (Integer[]) value;

          if (array.length < 0x8000) {
            out.writeByte(SDS_I32_ARRAY | SDS_NAMED);
            out.writeBytes(name);
            out.writeByte(0);
            out.writeShort(array.length);
          }
          else {
            out.writeByte(SDS_I32_ARRAY | SDS_NAMED | SDS_BIG_ARRAY_COUNT);
            out.writeBytes(name);
            out.writeByte(0);
            out.writeInt(array.length);
          }
          for (int i=0; i<array.length; i++) {
            out.writeInt(array[i].intValue());
          }
        }
        else if (value.getClass().getComponentType() == Byte.TYPE) { //BYTE ARRAY

          byte[] array = (byte[]) value;

          if (array.length < 0x8000) {
            out.writeByte(SDS_BYTE_ARRAY | SDS_NAMED);
            out.writeBytes(name);
            out.writeByte(0);
            out.writeShort(array.length);
          }
          else {
            out.writeByte(SDS_BYTE_ARRAY | SDS_NAMED | SDS_BIG_ARRAY_COUNT);
            out.writeBytes(name);
            out.writeByte(0);
            out.writeInt(array.length);
          }
          out.write(array, 0, array.length);
        }
        else throw new InvalidItemException("Invalid item type - repeating item of " +
            value.getClass().getComponentType().getName());
      }
      else { // NON-REPEATING FIELDS
        typeByte = typeByte(value.getClass());

        // The type codes are below SDS_NAMED, so adding the flag is the same as setting the bit.
        out.writeByte(typeByte + SDS_NAMED);
        out.writeBytes(name);
        out.writeByte(0);

        switch (typeByte) {
          case SDS_BYTE:
            out.writeByte(((Byte)value).byteValue());
            break;
          case SDS_I32:
            out.writeInt(((Integer)value).intValue());
            break;
          case SDS_F64:
            out.writeDouble(((Double)value).doubleValue());
            break;
          case SDS_STRING:
            out.writeBytes((String)value);
            out.writeByte(0);
            break;
          case SDS_UNQSDS:
            ByteArrayOutputStream structuredSetStream = new ByteArrayOutputStream();
            DataOutputStream sset = new DataOutputStream(structuredSetStream);
            encodeStructuredSet((StructuredSet)value, sset);
            byte[] bytes = structuredSetStream.toByteArray();
            out.writeInt(bytes.length);
            out.write(bytes, 0, bytes.length);
            break;
          default:
            throw new InvalidItemException("Invalid item type - " + value.getClass().getName());
        }
      }
  }

  private byte typeByte (Class typeClass) {
    byte typeByte;

    if (typeClass == String.class)
      typeByte = SDS_STRING;
    else if (typeClass == Integer.class)
      typeByte = SDS_I32;
    else if (typeClass == Double.class)
      typeByte = SDS_F64;
    else if (typeClass == StructuredSet.class)
      typeByte = SDS_UNQSDS;
    else if (typeClass == Byte.class)
      typeByte = SDS_BYTE;
    else if (typeClass == byte[].class)
      typeByte = SDS_BYTE_ARRAY;
    else
      throw new InvalidItemException("Invalid item type - " + typeClass.getName());

    return typeByte;
  }

  /**
   * Validate that the message header contains no flagged errors.
   *
   * @throws IOException  If the header contains any error states.
   */
  private void validateHeader() throws IOException {
    if (messageLength >= OpenAccess.maxMessageSize)
      throw new IOException("Message with invalid length (" + messageLength + ") received");

    // The protocol version lives in the top two bits of options. The lower six bits are free for
    // flags set through binOrOptions.
    if ((options & 0xc0) != OpenAccess.sessionProtocolVersion)
      throw new IOException("Message with invalid version number (" + (options >> 6) + ") received");
  }

  /**
   *  Reads a null terminated string from the in stream.
   *
   * @param in  Stream to read from.
   */
  private final String readString(DataInputStream in) throws IOException {
    StringBuffer str = new StringBuffer();
    int i = in.readUnsignedByte();
    while (i != 0) {
      // Each byte 0..255 becomes one char, matching the single-byte writeBytes used by the
      // encoders.
      str.append((char)i);  // String buffer only handles char so massage
      i = in.readUnsignedByte();
    }
    if (internStrings) return str.toString().intern();
    else return str.toString();
  }


 /**
  *  Reads a null terminated string from the byte array.
  *
  * @param in     Bytes to read from.
  * @param start  Position to start reading at.
  */
  private final String readString(byte[] in, int start) {
  StringBuffer str = new StringBuffer();
  int i = (int)in[start++];
  while (i != 0) {
    // Java bytes are signed; this maps -128..-1 to 128..255.
    if (i<0) i=256+i;
    str.append((char)i);  // String buffer only handles char so massage
    i = (int)in[start++];
  }
  if (internStrings) return str.toString().intern();
  else return str.toString();
}

  /**
   *  Read an integer from the byte array in network byte order.
   *
   * @param in  Bytes to read from.
   */
  private final int readInt(byte[] in, int start) {
    // Big-endian. Adding 256 undoes sign extension for bytes with the high bit set, so 00 00 01 FF
    // reads as 511.
    int r = 0;
    for (int i=0; i<4; i++) {
      r = r << 8;
      r += in[start+i];
      if (in[start+i] < 0) r += 256;
    }
    return r;
  }

  /**
   *  Read an unsigned short from the byte array in network byte order.
   *
   * @param in  Bytes to read from.
   */
  private final int readShort(byte[] in, int start) {
    int r = 0;
    for (int i=0; i<2; i++) {
      r = r << 8;
      r += in[start+i];
      if (in[start+i] < 0) r += 256;
    }
    return r;
  }

  private final int readUnsignedByte(byte[] in, int start) {
    int b = in[start];
    if (b < 0) b += 256;
    return b;
  }

  /**
   *  Check that a count of items of the given size fits in the remaining bytes.
   */
  private void checkLength(int count, int unit, byte[] in, int start) {
    // Dividing the remaining bytes by unit, rather than multiplying count by unit, avoids int
    // overflow. A negative count is also rejected.
    if (count < 0 || count > (in.length - start) / unit)
      throw new InvalidItemException("Invalid SDS length - " + count);
  }

  private final long readDoubleBits(byte[] in, int start) {
    long r = 0;
    for (int i=0; i<8; i++) {
      r = r << 8;
      r += in[start+i];
      if (in[start+i] < 0) r += 256l;
    }
    return r;
  }


  //------------------------------------------------------
  // STATIC METHODS
  //------------------------------------------------------

  /**
   *  Convert a message type code into printable sting.
   *
   * @param msgType message type.
   */
  public static final String msgTypeToString(int msgType) {

  String dbgmsg = new String("UNKNOWN");
  switch (msgType) {
  case OAM_NEW:           dbgmsg = "OAM_NEW";              break;
  case OAM_DATA:          dbgmsg = "OAM_DATA";             break;
  case OAM_END:           dbgmsg = "OAM_END";              break;
  case OAM_ABORT:         dbgmsg = "OAM_ABORT";            break;
  case OAM_SERVICE_UP:    dbgmsg = "OAM_SERVICE_UP";       break;
  case OAM_SERVICE_DOWN:  dbgmsg = "OAM_SERVICE_DOWN";     break;
  case OAM_KEEP_ALIVE:    dbgmsg = "OAM_KEEP_ALIVE";       break;
  }
  return dbgmsg;
  }

  /**
   * Calculates the encoded structured set.
   *
   * @return the number of bytes in the encoded message.
   */
  private final int calcEncodedStructuredSet() {
      int sendLen = 0;
      try {
          ByteArrayOutputStream structuredSetStream = new ByteArrayOutputStream();
          DataOutputStream sset = new DataOutputStream(structuredSetStream);
          encodeStructuredSet(javaSet, sset);
          encodedStructuredSet = structuredSetStream.toByteArray();
          // On failure this returns 0 and leaves encodedStructuredSet unchanged.
          sendLen = HEADER_LENGTH + ((null != encodedStructuredSet) ? encodedStructuredSet.length : 0);
      }
      catch (IOException e) {
          Log.sendTrace("LOG_WARNING", getClass().getName(), "calcEncodedStructuredSet", e.toString());
      }

      return sendLen;
  }

  private final void calcEncryptedStructuredSet() throws EncryptionException {
      ByteArrayOutputStream structuredSetStream = new ByteArrayOutputStream();
      DataOutputStream sset = new DataOutputStream(structuredSetStream);
      try {
          encodeStructuredSet(javaSet, sset);
      }
      catch (IOException e) {
        throw new EncryptionException("Could not encode plain message");
      }
      javaSet = OpenAccess.encryptMessage(structuredSetStream.toByteArray(),
          serviceId);
  }


  //------------------------------------------------------
  // SDSE ENCODEING
  //------------------------------------------------------

  // Connection couplings
  private long linkCapabilities = 0;  // Capabilities for this session
  private StringEncoder linkEncoder = null;

  // Field type id bytes
  private static final int SDS_BYTE = 1;
  private static final int SDS_I32 = 3;
  private static final int SDS_STRING = 4;
  private static final int SDS_REPSDS = 5;
  private static final int SDS_F64 = 7;
  private static final int SDS_UNQSDS = 8;
  private static final int SDS_ARRAY = 32;
  private static final int SDS_NAMED = 64;
  private static final int SDS_BIG_ARRAY_COUNT = 128;
  private static final int SDS_BYTE_ARRAY = SDS_BYTE + SDS_ARRAY;
  private static final int SDS_I32_ARRAY = SDS_I32 + SDS_ARRAY;
  private static final int SDS_STRING_ARRAY = SDS_STRING + SDS_ARRAY;

  // SDSE field type ID additions
  private static final int SDSE_ENCODED_NAME = 16;
  private static final int SDSE_ENCODED_STRING = 9;
  private static final int SDSE_NEW_STRING_TOKEN = 10;
  private static final int SDSE_DATETIME = 11;

  // Sizes in bytes of native types.
  private static final int SIZEOF_BYTE = Byte.SIZE/Byte.SIZE;
  private static final int SIZEOF_SHORT = Short.SIZE/Byte.SIZE;
  private static final int SIZEOF_INT = Integer.SIZE/Byte.SIZE;
  private static final int SIZEOF_DOUBLE = Double.SIZE/Byte.SIZE;


  private void encodeSdse1StructuredSet(StringEncoder linkEncoder, StructuredSet set, DataOutputStream out)
    throws IOException {
      Object value;
      for (String name : set.keySet()) {
        value = set.get(name);
        encodeSdse1Field(linkEncoder, name, value, out);
      }
  }

  private void encodeSdse1Field(StringEncoder linkEncoder, String name, Object value, DataOutputStream out)
    throws IOException {

      byte typeByte;

      if (value.getClass().isArray()) {

        if (value.getClass().getComponentType() == StructuredSet.class) { //REPSDS

          StructuredSet[] sets = (StructuredSet[])value;

          for (int i=0; i<sets.length; i++) {
          encodeSdse1TypeAndName(linkEncoder, SDS_REPSDS, name, out, 0);
          ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
          DataOutputStream arrayOut = new DataOutputStream(arrayStream);
          encodeSdse1StructuredSet(linkEncoder, sets[i], arrayOut);
          byte[] bytes = arrayStream.toByteArray();
          out.writeInt(bytes.length);
          out.write(bytes, 0, bytes.length);
          }
      }
      else if (value.getClass().getComponentType() == String.class) { //STRING ARRAY

          encodeSdse1TypeAndName(linkEncoder, SDS_STRING_ARRAY, name, out, 0);

          String[] array = (String[]) value;

          out.writeInt(array.length);

          for (int i=0; i<array.length; i++) {
          out.writeBytes(array[i]);
          out.writeByte(0);
          }
      }
      else if (value.getClass().getComponentType() == Integer.class) { //INT ARRAY

          encodeSdse1TypeAndName(linkEncoder, SDS_I32_ARRAY, name, out, 0);

          Integer[] array = (Integer[]) value;

          out.writeInt(array.length);

          for (int i=0; i<array.length; i++) {
          out.writeInt(array[i].intValue());
          }
      }
      else if (value.getClass().getComponentType() == Byte.TYPE) { //BYTE ARRAY

          encodeSdse1TypeAndName(linkEncoder, SDS_BYTE_ARRAY, name, out, 0);

          byte[] array = (byte[]) value;

          out.writeInt(array.length);

          out.write(array, 0, array.length);
      }
      else throw new InvalidItemException("Invalid item type - repeating item of " +
          value.getClass().getComponentType().getName());
      }
      else {
          // NON-REPEATING FIELDS
          typeByte = typeByte(value.getClass());

          // Strategy is to use the SDSE string encoding where possible and fall back to regular
          // strings if the string is too short or might exceed the encoder max length.
          //
          // We check if the string looks like a datetime and if successful we switch to SDSE datetime
          // where we convert the string reps to a fixed format and encoding.
          //
          int nameOption = 0;       // New token option
          String stringValue = null;
          int nameToken = 0;
          DateTime dateTime = new DateTime();

          if (typeByte == SDS_STRING) {
            stringValue = (String) value;
            int stringLength = stringValue.length();
            // Strings of length 0 or 1, and strings at or above the encoder's limit, are sent
            // inline as SDS_STRING. Lengths 30 and 31 are tried as datetimes first and fall
            // through to tokens if parsing fails.
            if (stringLength > 1 && stringLength < linkEncoder.getStringMax()) {
              // Check if length indicates we have datetime with/without microseconds
              if (stringLength == 31 || stringLength == 30) {
                if (dateTime.fromString(stringValue)) {
                  typeByte = SDSE_DATETIME;
                }
              }

              if (typeByte == SDS_STRING) {
                typeByte = SDSE_ENCODED_STRING;
                nameToken = linkEncoder.getToken(stringValue);
                // The new-token record is written before the field's own type and name, so the
                // receiver has registered the token by the time the field refers to it. The
                // encoder's token state changes here, which means these bytes must reach the peer
                // in the order they were produced.
                if (nameToken == 0) {
                  nameToken = linkEncoder.newToken(stringValue, nameOption);
                  out.writeByte(SDSE_NEW_STRING_TOKEN);
                  encodeSdse1UnsignedShort(nameToken, out);
                  out.writeBytes(stringValue);
                  out.writeByte(0);
                }
              }
            }
          }

          // This may emit a second new-token record, for the field name, before the type byte.
          encodeSdse1TypeAndName(linkEncoder, typeByte, name, out, nameOption);

          switch (typeByte) {
            case SDS_BYTE:      out.writeByte(((Byte)value).byteValue());   break;
            case SDS_I32:       encodeSdse1Int(((Integer)value).intValue(), out);         break;
            case SDSE_ENCODED_STRING:  encodeSdse1UnsignedShort(nameToken, out);   break;
            case SDSE_DATETIME: encodeSdse1Datetime(dateTime, out);  break;
            case SDS_F64:       encodeSdse1Double(((Double)value).doubleValue(), out);      break;
            case SDS_STRING:    out.writeBytes(stringValue); out.writeByte(0); break;
            case SDS_UNQSDS:
                                ByteArrayOutputStream structuredSetStream = new ByteArrayOutputStream();
                                DataOutputStream sset = new DataOutputStream(structuredSetStream);
                                encodeSdse1StructuredSet(linkEncoder, (StructuredSet)value, sset);
                                byte[] bytes = structuredSetStream.toByteArray();
                                out.writeInt(bytes.length);
                                out.write(bytes, 0, bytes.length);
                                break;
            default:      throw new InvalidItemException("Invalid item type - " + value.getClass().getName());
          }
      }
  }

  /**
   * Emit type and name using new SDSE encoding. Note that we always tag the type with SDSE_ENCODED_NAME (0x10)
   *
   * @param linkEncoder SDSE encoder.
   * @param type The field type.
   * @param fieldName The field name.
   * @param out The stream to send to.
   * @param nameOption Indicates how to create a new token if required.
   * @exception IOException if network operation fails.
   */
  private void encodeSdse1TypeAndName(StringEncoder linkEncoder, int type, String fieldName,
      DataOutputStream out, int nameOption)throws IOException {
          // getToken returns 0 for an unknown name. A new-token record then precedes the field,
          // and the field's type byte always carries SDSE_ENCODED_NAME.
          int nameToken = linkEncoder.getToken(fieldName);
          if (nameToken == 0) {
              nameToken = linkEncoder.newToken(fieldName, nameOption);
              out.writeByte(SDSE_NEW_STRING_TOKEN);
              encodeSdse1UnsignedShort(nameToken, out);
              out.writeBytes(fieldName);
              out.writeByte(0);
          }
          out.writeByte(type | SDSE_ENCODED_NAME);
          encodeSdse1UnsignedShort(nameToken, out);
  }

  // DECODE HELPERS

  private int decodeSdse1StructuredSet(StringEncoder linkEncoder, DataInputStream in, int messageLength, StructuredSet ss)
    throws IOException, InvalidItemException {
    byte[] message = new byte[messageLength];
    in.readFully(message);
    return decodeSdse1StructuredSet(linkEncoder, message, 0, messageLength, ss);
  }

  private int decodeSdse1StructuredSet(StringEncoder linkEncoder, byte[] message, int start, int length,
      StructuredSet ss) throws InvalidItemException {
    int end = length + start;
    IntRef pos = new IntRef();
    pos.value = start;

    // The stream mixes new-token records, fields with tokenized names and fields with inline
    // names. Any other type byte is consumed on its own and adds nothing.
    while (pos.value < end) {
      // Read the type byte
      byte lookAheadType = message[pos.value];
      pos.value += 1;

      // Handle new encoded string tokens
      if (lookAheadType == SDSE_NEW_STRING_TOKEN) {
        // A token record carries no field. It only updates the decoder's table, and must be
        // applied before later fields that use the token.
        int newToken = decodeSdse1UnsignedShort(message, pos);
        String newTokenString = readString(message, pos.value);
        pos.value += newTokenString.length() + 1;
        linkEncoder.replaceToken(newToken, newTokenString);
        continue;
      }

      // Type 10 has neither the 0x10 nor the 0x40 bit set, so it cannot be confused with a field
      // type byte.
      if ((lookAheadType & SDSE_ENCODED_NAME) != 0) {
        int fieldNametoken = decodeSdse1UnsignedShort(message, pos);
        String name = linkEncoder.getString(fieldNametoken);
        if (name == null) throw new InvalidItemException("Unknown SDS_ENCODE_V1 name token - " + fieldNametoken);

        decodeSdse1Field(linkEncoder, lookAheadType, name, message, ss, pos);
        continue;
      }

      if ((lookAheadType & SDS_NAMED) != 0) {
    	  String name = readString(message, pos.value);
    	  pos.value += name.length() + 1;
    	  decodeSdse1Field(linkEncoder, lookAheadType, name, message, ss, pos);
      }
    }
    return pos.value - start;
  }

  /**
   * Decode a field from a byte array and add the decoded field to the set.
   *
   * @param linkEncoder SDSE encoder.
   * @param type The field type byte.
   * @param name The name of the field.
   * @param bytes The message bytes.
   * @param ss The set to add to.
   * @param pos A reference to the current position in the bytes. This value will updated if the position changes.
   *
   */
  private void decodeSdse1Field(StringEncoder linkEncoder, byte type, String name, byte[] bytes,
          StructuredSet ss, IntRef pos) throws InvalidItemException {
     	// 0x2f masks out the big array count (0x80), name (0x40) and encoded name (0x10) flags
     	switch (type & 0x2f) {
    		case SDS_BYTE: {
    			byte value = bytes[pos.value]; pos.value++;
          ss.addUnsafe(name, new Byte(value));
          break;
    		}

    		case SDS_REPSDS: {
      	      int oalen = readInt(bytes, pos.value); pos.value += SIZEOF_INT;
      	      checkLength(oalen, SIZEOF_BYTE, bytes, pos.value);
      	      StructuredSet value = new StructuredSet();
      	      pos.value += decodeSdse1StructuredSet(linkEncoder, bytes, pos.value, oalen, value);
      	      ss.addRepeatingUnsafe(name, value);
      	      break;
    		}

    		case SDS_F64: {
    			double val = decodeSdse1Double(bytes, pos);
    			// 0.0 and -0.0 both compare equal to 0 and are stored as the shared ZERO instance,
    			// so -0.0 comes back as +0.0.
    			if (val == 0) ss.addUnsafe(name, ZERO);
    			else ss.addUnsafe(name, Double.valueOf(val));
    			break;
    		}

    		case SDS_UNQSDS: {
    			int oalen = readInt(bytes, pos.value); pos.value += SIZEOF_INT;
    			checkLength(oalen, SIZEOF_BYTE, bytes, pos.value);
    			StructuredSet value = new StructuredSet();
    			pos.value +=  decodeSdse1StructuredSet(linkEncoder, bytes, pos.value, oalen, value);
    			ss.addUnsafe(name, value);
    			break;
    		}

    		case SDS_STRING: {
    			String value = readString(bytes, pos.value); pos.value += value.length() + 1;
    			ss.addUnsafe(name, value);
    			break;
    		}

    		// The value token must already have been registered by an earlier token record in this
    		// stream or a previous one on the same link.
    		case SDSE_ENCODED_STRING: {
    			int nameToken = decodeSdse1UnsignedShort(bytes, pos);
    			String value = linkEncoder.getString(nameToken);
    			ss.addUnsafe(name, value);
    			break;
    		}

    		case SDSE_DATETIME: {
    			DateTime dateTime = decodeSdse1Datetime(bytes, pos);
    			ss.addUnsafe(name, dateTime.toString());
    			break;
    		}

    		case SDS_I32: {
    			int value = decodeSdse1Int(bytes, pos);
    			ss.addUnsafe(name, Integer.valueOf(value));
    			break;
    		}

    		// SDSE arrays always use a 4-byte count. The 0x80 flag is masked out and is not
    		// consulted.
    		case SDS_BYTE_ARRAY: {
    			int size = readInt(bytes, pos.value); pos.value += SIZEOF_INT;
    			checkLength(size, SIZEOF_BYTE, bytes, pos.value);

    			byte[] array = new byte[size];
    			ByteBuffer.wrap(array).put(bytes, pos.value, size);
    			pos.value += size;
    			ss.addUnsafe(name, array);
    			break;
    		}

    		case SDS_I32_ARRAY: {
    			int size = readInt(bytes, pos.value); pos.value += SIZEOF_INT;
    			checkLength(size, SIZEOF_INT, bytes, pos.value);

    			for (int i = 0; i < size; i++) {
    				int value = readInt(bytes, pos.value); pos.value += SIZEOF_INT;
    				ss.addRepeatingUnsafe(name, Integer.valueOf(value));
    			}
    			break;
    		}

    		case SDS_STRING_ARRAY: {
    			int size = readInt(bytes, pos.value); pos.value += SIZEOF_INT;
    			checkLength(size, SIZEOF_BYTE, bytes, pos.value);

    			for (int i = 0; i < size; i++) {
    				String value = readString(bytes, pos.value);
    				pos.value += value.length() + 1;
    				ss.addRepeatingUnsafe(name, value);
    			}
    			break;
    		}

    		default:
    			throw new InvalidItemException("Unknown SDS type - " + type);
      	}
    }

/**
 *  Encode and write an integer in 1 to 5 bytes.
 *
 * @param value The value to encode.
 * @param out Stream to write to.
 */
private void encodeSdse1Int(int value, DataOutputStream out) throws IOException {

    // Variable-length form: the top three bits of the first byte count the extra bytes that
    // follow. The forms are 0..31 in 1 byte, up to 0x1FFF in 2, up to 0x1FFFFF in 3 and up to
    // 0x1FFFFFFF in 4. Negative and larger values take 5 bytes. For example, 300 (0x12C) is
    // written as 0x21 0x2C.
    if (((value) & ~0x1f) == 0) {
        out.writeByte(value & 0x1f);
        return;
    }

    if (((value) & ~0x1fff) == 0) {
        out.writeByte(0x20 | ((value & 0x1f00) >>> 8));
        out.writeByte(value & 0xff);
        return;
    }

    if (((value) & ~0x1fffff) == 0) {
        out.writeByte(0x40 | ((value & 0x1f0000) >>> 16));
        out.writeByte((value & 0xff00) >>> 8);
        out.writeByte(value & 0xff);
        return;
    }

    if (((value) & 0xe0000000) == 0) {
        out.writeByte(0x60 | ((value & 0x1f000000) >>> 24));
        out.writeByte((value & 0xff0000) >>> 16);
        out.writeByte((value & 0xff00) >>> 8);
        out.writeByte(value & 0xff);
        return;
    }

    // The 5-byte form splits the 32 bits as 5+8+8+8+3. -1 becomes 0x9F 0xFF 0xFF 0xFF 0x07. The
    // first byte always has top bits 100, so the decoder sees nfrag 4.
    out.writeByte(0x80 | ((value & 0xf8000000) >>> 27));
    out.writeByte((value & 0x7f80000) >>> 19);
    out.writeByte((value & 0x7f800) >>> 11);
    out.writeByte((value & 0x7f8) >>> 3);
    out.writeByte(value & 7);
  }

  /**
   *  Decode an SDSE encoded integer from the byte array.
   *
   * @param in  Bytes to read from.
   * @param ref Position to read at; advanced past the integer.
   */
  private int decodeSdse1Int(byte[] in, IntRef ref) {
    long v = 0;

    int b = readUnsignedByte(in, ref.value);

    // nfrag is the count of bytes after the first. Any value of 4 or more is read as the 5-byte
    // form that encodeSdse1Int writes for negative or wide values.
    int nfrag = (b & 0xE0) >>> 5;

    if (nfrag == 0) {
      v = (b & 0x1F);
      ref.value++;
    }
    else if (nfrag == 1) {
      v = ((b & 0x1F) << 8) + readUnsignedByte(in, ref.value+1);
      ref.value += 2;
    }
    else if (nfrag == 2) {
      v = ((b & 0x1F) << 16) + (readUnsignedByte(in, ref.value+1) << 8) + readUnsignedByte(in, ref.value+2);
      ref.value += 3;
    }
    else if (nfrag == 3) {
      v = ((b & 0x1F) << 24) + (readUnsignedByte(in, ref.value+1) << 16) + (readUnsignedByte(in, ref.value+2) << 8) +
          readUnsignedByte(in, ref.value+3);
      ref.value += 4;
    }
    else {
      v = ((b & 0x1F) << 27) + (readUnsignedByte(in, ref.value+1) << 19) + (readUnsignedByte(in, ref.value+2) << 11) +
          (readUnsignedByte(in, ref.value+3) << 3) + readUnsignedByte(in, ref.value+4);
      ref.value += 5;
    }

    // The 5-byte sum is done in int arithmetic and may wrap. The cast gives back the original 32
    // bits, so 0x9F 0xFF 0xFF 0xFF 0x07 decodes as -1.
    return (int)v;
  }

  /**
   *  Encode unsigned short in 1 or 2 bytes.
   *
   * @param value integer to encode.
   * @param out Stream to write to.
   */
  private void encodeSdse1UnsignedShort (int value, DataOutputStream out) throws IOException {
    // Values up to 0x7F take one byte. Larger values take two bytes with the top bit set as a
    // marker, so only values up to 0x7FFF can be recovered by decodeSdse1UnsignedShort. For
    // example, 200 is written as 0x80 0xC8.
    if (value > 0x7F) out.writeShort(value | 0x8000);
    else out.writeByte(value);
  }

  /**
   * Decodes the encoded 1/2 byte unsigned short.
   *
   * @return the decoded unsigned short.
   */
  private int decodeSdse1UnsignedShort(byte[] message, IntRef pos) {
    int b;
    b = readUnsignedByte(message, pos.value);
    // A set top bit means a two-byte value whose remaining 15 bits hold the number.
    if ((b & 0x80) != 0) {
      b = ((b & 127) << 8) + readUnsignedByte(message, pos.value+1);
      pos.value += 2;
    }
    else pos.value++;
    return b;
  }

  /**
   * Encodes the floating point value.
   *
   * For 64-bit IEEE 754 format: 52-bit fraction (f), 11-bit exponent (e), 1 sign bit (s).
   *
   * @param value the value to be encoded.
   * @param out the stream to write to.
   */
  private void encodeSdse1Double(double value, DataOutputStream out) throws IOException {
    // The bit pattern is stored low byte first in scratch, so g is the lowest non-zero byte. Zero
    // bytes below g are dropped, and the rest is written as a nibble stream in (9 - g) bytes. The
    // high nibble of the first byte holds the count of bytes that follow it.
    long word = Double.doubleToLongBits(value);
    int g = 0;
    byte[] scratch = new byte[8];

    scratch[7] = (byte)(word >>> 56);
    scratch[6] = (byte)(word >>> 48);
    scratch[5] = (byte)(word >>> 40);
    scratch[4] = (byte)(word >>> 32);
    scratch[3] = (byte)(word >>> 24);
    scratch[2] = (byte)(word >>> 16);
    scratch[1] = (byte)(word >>> 8);
    scratch[0] = (byte)(word);

    g = -1;
    for (int i = 0; i < scratch.length && g == -1; i++) if (scratch[i] != 0) g = i;

    // All-zero bits, that is +0.0, take one byte whose header nibble is 0. -0.0 has its sign bit
    // set and goes through the general path.
    if (g == -1) out.writeByte(0); // If all bits are zero send a single zero byte
    else {
      int nbytes = 9 - g;
      // Worked example: 1.0 is 0x3FF0000000000000, which gives g = 6 and three bytes 0x2F 0x03
      // 0x0F. The header nibble 2 means two more bytes follow.
      out.writeByte(((nbytes - 1) << 4) | ((scratch[g] & 0xF0) >>> 4));
          for (int i = 1; i < nbytes - 1; i++)
        out.writeByte (((scratch[g + i - 1] & 0x0F) << 4) | ((scratch[g + i] & 0xF0) >>> 4));
      out.writeByte(scratch[7] & 0x0F);
    }
  }

  /**
   * Decodes the floating point value.
   *
   * @param message the byte[] containing the message to be decoded.
   * @param pos a ref to the position from which the decode should start.
   * @return the decoded double.
   */
  private double decodeSdse1Double(byte[] message, IntRef pos) {
    byte[] scratch = new byte[8];

    int i = 0;
    // The header nibble is the number of bytes after the first one. The field takes nbytes + 1
    // bytes in total, and pos is advanced by that amount below.
    int nbytes = (message[pos.value+i] & 0xF0) >>> 4;
    int nreps = nbytes;

    int pad = nbytes;
    // The last byte holds only the low nibble of the top byte. The loop then walks back through
    // the middle bytes, each of which carries one low nibble and the next high nibble. For 0x2F
    // 0x03 0x0F this rebuilds scratch[7] = 0x3F and scratch[6] = 0xF0.
    scratch[7] = (byte)(message[pos.value+i+pad] & 0x0F);

    if (nbytes > 0) {
      pad--;
      int j = 7;
      while (pad > 0) {
        scratch[j] |= (message[pos.value+i+pad] & 0x0F) << 4;
        j--;
        scratch[j] = (byte)((message[pos.value+i+pad] & 0xF0) >>> 4);
        pad--;
      }
      scratch[j] |= (message[pos.value+i] & 0x0F) << 4;
    }

    pos.value += (nreps+1)*1;

    long l=0;

    l |= (long)scratch[7] & 0xff; l <<= 8;
    l |= (long)scratch[6] & 0xff; l <<= 8;
    l |= (long)scratch[5] & 0xff; l <<= 8;
    l |= (long)scratch[4] & 0xff; l <<= 8;
    l |= (long)scratch[3] & 0xff; l <<= 8;
    l |= (long)scratch[2] & 0xff; l <<= 8;
    l |= (long)scratch[1] & 0xff; l <<= 8;
    l |= (long)scratch[0] & 0xff;
    return Double.longBitsToDouble(l);
  }


  /**
   * Encode datetime fields. 8-byte block of two packed fields.
   *   4 bytes (signed) seconds from Unix epoch. (same as DateTime.sec)
   *  20 bits usecs. (same as DateTime.usec)
   *  10 bits mins GMT offset. (same as DateTime.minsFromUCT)
   *   1 bit GMT offset sign.
   *   1 bit Daylight Savings indicator.
   *
   * @param dt the datetime to encode.
   */
  private void encodeSdse1Datetime(DateTime dt, DataOutputStream out) throws IOException {
    // 20 bits hold up to 1048575, which covers microseconds 0..999999. 10 bits hold offsets up to
    // 1023 minutes, and larger offsets lose their high bits. The low two bits are the sign and the
    // daylight-savings flag.
    int usedBits = ((dt.usec & 0xFFFFF) << 12)
        + ((dt.minsFromUCT & 0x3FF) << 2)
        + ((dt.minsFromUCTsign) ? 0x02 : 0)
        + ((dt.daylightSavings) ? 0x01 : 0);
    // Only the low 32 bits of sec are sent, and decodeSdse1Datetime reads them back as a signed
    // int.
    out.writeInt((int) dt.sec);
    out.writeInt(usedBits);
  }

  /**
   * Decode datetime fields.
   *
   * @return the decoded DateTime.
   */
  private DateTime decodeSdse1Datetime(byte[] message, IntRef pos) {
    DateTime dt = new DateTime();
    dt.sec = readInt(message, pos.value); pos.value += SIZEOF_INT;
    int usedBits = readInt(message, pos.value); pos.value += SIZEOF_INT;
    // This mirrors the packing in encodeSdse1Datetime. The unsigned shift keeps usec non-negative
    // for all 20 bits.
    dt.usec = (usedBits & 0xFFFFF000) >>> 12;
    dt.minsFromUCT = (usedBits & 0x00000FFC) >>> 2;
    dt.minsFromUCTsign = (usedBits & 0x00000002) != 0;
    dt.daylightSavings = (usedBits & 0x00000001) != 0;
    return dt;
  }

  /**
   * Calculates the SDSE encoded structured set.
   *
   * @return the number of bytes in the encoded message.
   */
  private final int calcSdse1EncodedStructuredSet(StringEncoder linkEncoder) {
      int sendLen = 0;
      try {
          ByteArrayOutputStream structuredSetStream = new ByteArrayOutputStream();
          DataOutputStream sset = new DataOutputStream(structuredSetStream);
          encodeSdse1StructuredSet(linkEncoder, javaSet, sset);
          encodedStructuredSet = structuredSetStream.toByteArray();
          sendLen = HEADER_LENGTH + ((null != encodedStructuredSet) ? encodedStructuredSet.length : 0);
      }
      catch (IOException e) {
          Log.sendTrace("LOG_WARNING", getClass().getName(), "calcEncodedStructuredSet", e.toString());
      }

      return sendLen;
  }

  //------------------------------------------------------
  // TO STRING
  //------------------------------------------------------

  /**
   *  Print this Message as a string.
   */
  @Override
  public String toString() {
    String msgString = "messageLength: " + messageLength;
    // For SDSE links the plain length is computed once and cached in uncompressedLength.
    if (uncompressedLength != 0) msgString += ", uncompressedLen: " + uncompressedLength;
    else if ((linkCapabilities & OpenAccess.SDS_ENCODE_V1_BIT) != 0 && null != javaSet) {
      uncompressedLength = calcEncodedStructuredSet();
      msgString += ", uncompressedLen: " + uncompressedLength;
    }
    msgString +=  ", messageType: " + msgTypeToString(messageType);
    msgString += ", options: 0x" + Integer.toHexString(options);
    msgString += "\nserviceId: " + serviceId;
    msgString += ", sessionNumber: " + sessionId;

    // A decrypted message prints its set as received.
    if (null != rxJavaSet) msgString += "\n" + rxJavaSet;
    else if (null != javaSet) msgString += "\n" + javaSet;

    return msgString;
  }
}
