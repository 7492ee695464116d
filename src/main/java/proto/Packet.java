/*
 * Defines three protocol buffer messages on the protobuf Java runtime. Action has a required UTF-8
 * string (field 1), a required int32 (field 2) and optional bytes (field 3); ReqPacket holds a
 * repeated list of Actions; ResPacket holds a required int32, an optional string and a repeated
 * list of Actions. Each message is produced either by its Builder, whose build rejects missing
 * required fields, or by the stream-reading constructor behind its static PARSER. Serialization
 * writes set fields in field-number order, then any unrecognised fields kept from parsing, using a
 * cached size. The static block at the end of Packet builds the file descriptor and the
 * per-message descriptors and accessor tables that the reflection methods read, so those lookups
 * rely on Packet's class initialization.
 */
package proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outer holder that nests the three message classes and owns the static descriptor state their
 * getDescriptor and internalGetFieldAccessorTable methods return.
 */
public final class Packet {
  /**
   * Common read-only view shared by Action and Action.Builder, so the list accessors in ReqPacket
   * and ResPacket can return elements typed as ActionOrBuilder; it adds nothing beyond
   * MessageOrBuilder.
   */
  public interface ActionOrBuilder extends MessageOrBuilder {
  }
  /**
   * Immutable message whose presence flags live in bitField0_: 0x1 for name (field 1), 0x2 for
   * version (field 2) and 0x4 for data (field 3); isInitialized requires the first two.
   */
  public static final class Action extends GeneratedMessage
      implements ActionOrBuilder {
    /**
     * Used by Builder.buildPartial, which fills the field values and presence bits after this
     * constructor returns; only the unknown fields are taken from the builder here.
     */
    public Action(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * The static block builds the shared default instance through this constructor and then calls
     * initFields, because this constructor sets no field values itself.
     */
    public Action(boolean noInit) {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Shared empty instance; Builder.mergeFrom compares against it by identity to skip a merge
     * that could change nothing.
     */
    public static final Action defaultInstance;
    public static Action getDefaultInstance() {
      return defaultInstance;
    }

    public Action getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Fields with tags this class does not recognise, kept from parsing so that writeTo and
     * getSerializedSize carry them through unchanged.
     */
    public final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads tags until the stream ends (tag 0) or parseUnknownField reports an end-group tag. A
     * tag is (field number << 3) | wire type, so 10 is field 1 length-delimited, 16 is field 2
     * varint and 26 is field 3 length-delimited. If a field appears twice, the later value
     * overwrites the earlier one and the presence bit simply stays set.
     */
    public Action(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults are set first so fields absent from the input read as "", 0 and ByteString.EMPTY
      // rather than null.
      initFields();
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // The name is kept as raw bytes; decoding to a String is deferred to getName, so a
            // message that is only parsed and re-written never decodes it.
            case 10: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000001;
              name_ = bs;
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              version_ = input.readInt32();
              break;
            }
            case 26: {
              bitField0_ |= 0x00000004;
              data_ = input.readBytes();
              break;
            }
            // Any other tag, including a known field number with an unexpected wire type, is
            // stored in the unknown-field set rather than failing the parse.
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Returns the static descriptor that Packet's static block fills; it is the second of three
     * message types in the file descriptor order only for ReqPacket, while Action is index 0.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Packet.getActionDescriptor();
    }

    /**
     * ensureFieldAccessorsInitialized binds the table's field names to this class and its Builder
     * on first use, after which reflective get, has and set calls go through it.
     */
    public FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Packet.getActionFieldAccessorTable()
          .ensureFieldAccessorsInitialized(
              Action.class, Builder.class);
    }

    /**
     * Every parseFrom and parseDelimitedFrom overload goes through this parser; parsePartialFrom
     * does not check required fields, while the AbstractParser parseFrom methods check
     * isInitialized afterwards and throw when name or version is missing.
     */
    public static Parser<Action> PARSER =
        new AbstractParser<Action>() {
      public Action parsePartialFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
        return new Action(input, extensionRegistry);
      }
    };

    @Override
    public Parser<Action> getParserForType() {
      return PARSER;
    }
    
    /**
     * Presence bits, needed because a default value alone cannot tell "set to 0 or empty" from
     * "absent"; writeTo and getSerializedSize emit only fields whose bit is set.
     */
    public int bitField0_;
    public static final int NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString; getName and getNameBytes convert between the two and
     * cache the converted form back into this field.
     */
    public Object name_;
    
    public boolean hasName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
    
    /**
     * Decodes the stored bytes and caches the String only when the bytes are valid UTF-8. With
     * invalid bytes the decoded text, containing replacement characters, is returned but not
     * cached, so name_ keeps the original bytes and re-serialising writes them unchanged.
     */
    public String getName() {
        Object ref = name_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            name_ = s;
          }
          return s;
        }
      }
    /**
     * Encodes a cached String as UTF-8 and caches the bytes, so writeTo and getSerializedSize,
     * which both call this, share one encoding.
     */
    public ByteString getNameBytes() {
        Object ref = name_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          name_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
    public static final int VERSION_FIELD_NUMBER = 2;
    public int version_;
    
    public boolean hasVersion() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
    
    /**
     * Returns 0 both when version was sent as 0 and when it is absent; hasVersion tells the two
     * apart.
     */
    public int getVersion() {
        return version_;
      }
    public static final int DATA_FIELD_NUMBER = 3;
    public ByteString data_;
    
    public boolean hasData() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
    
    /**
     * Returns ByteString.EMPTY when data is absent; hasData distinguishes an absent field from an
     * explicitly empty one.
     */
    public ByteString getData() {
        return data_;
      }
    
    /**
     * Sets defaults without touching bitField0_, so every field starts absent.
     */
    private void initFields() {
        name_ = "";
        version_ = 0;
        data_ = ByteString.EMPTY;
      }
    /**
     * Cache for isInitialized: -1 means not yet computed, 0 means a required field is missing, 1
     * means name and version are both present.
     */
    public byte memoizedIsInitialized = -1;
    /**
     * Example: a message parsed with only name set finds hasVersion false, stores 0 and returns
     * false; later calls return the cached 0 without rechecking.
     */
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;
    
        if (!hasName()) {
            memoizedIsInitialized = 0;
            return false;
          }
        if (!hasVersion()) {
            memoizedIsInitialized = 0;
            return false;
          }
        memoizedIsInitialized = 1;
        return true;
      }
    
    /**
     * The size is computed before writing so the cached value is filled; fields go out in
     * field-number order, each only if its presence bit is set, then the unknown fields.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          output.writeBytes(1, getNameBytes());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          output.writeInt32(2, version_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          output.writeBytes(3, data_);
        }
        getUnknownFields().writeTo(output);
      }
    
    /**
     * -1 marks the size as not yet computed; any other value is returned as is.
     */
    public int memoizedSerializedSize = -1;
    /**
     * Example: name "ab" and version 300 present, data absent: field 1 costs 1 tag byte + 1 length
     * byte + 2 bytes = 4, field 2 costs 1 tag byte + 2 varint bytes = 3, total 7. A negative
     * version takes 10 varint bytes, because int32 values are sign-extended to 64 bits on the
     * wire.
     */
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
    
        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream
            .computeBytesSize(1, getNameBytes());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream
            .computeInt32Size(2, version_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          size += CodedOutputStream
            .computeBytesSize(3, data_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
    
    public static final long serialVersionUID = 0L;
    @Override
        public Object writeReplace()
            throws java.io.ObjectStreamException {
          return super.writeReplace();
        }
    
    /**
     * All parseFrom overloads delegate to PARSER and so reject input missing name or version; the
     * extension-registry variants pass the registry down to parseUnknownField.
     */
    public static Action parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
    public static Action parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
    public static Action parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
    public static Action parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
    public static Action parseFrom(InputStream input)
            throws IOException {
          return PARSER.parseFrom(input);
        }
    public static Action parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }
    /**
     * Reads a varint length prefix first and then exactly that many bytes, so several messages can
     * be read one after another from a single stream.
     */
    public static Action parseDelimitedFrom(InputStream input)
            throws IOException {
          return PARSER.parseDelimitedFrom(input);
        }
    public static Action parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
    public static Action parseFrom(CodedInputStream input)
            throws IOException {
          return PARSER.parseFrom(input);
        }
    public static Action parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }
    
    /**
     * newBuilder(prototype) and toBuilder start from an empty builder and merge in the prototype,
     * so only fields present in it are copied.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Action prototype) {
        return newBuilder().mergeFrom(prototype);
      }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Used when this message is edited as a nested element of another builder; the parent is
     * notified when this builder changes.
     */
    @Override
        public Builder newBuilderForType(
            BuilderParent parent) {
          Builder builder = new Builder(parent);
          return builder;
        }
    
    /**
     * Mutable counterpart of Action with its own copies of the three fields and a bitField0_ using
     * the same bit layout; buildPartial copies them into a new Action without resetting the
     * builder.
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder>
            implements ActionOrBuilder {
      /**
       * Same accessor table as the message, so reflective access works on builders as well.
       */
      public FieldAccessorTable
          internalGetFieldAccessorTable() {
            return Packet.getActionFieldAccessorTable()
                .ensureFieldAccessorsInitialized(
                    Action.class, Builder.class);
          }
      
      // Construct using Packet.Action.newBuilder()
      public Builder() {
              maybeForceBuilderInitialization();
            }
      
      public Builder(
              BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
          }
      /**
       * Action has no message-typed fields, so there are no nested field builders to create here.
       */
      public final void maybeForceBuilderInitialization() {
              if (GeneratedMessage.alwaysUseFieldBuilders) {
              }
            }
      public static Builder create() {
            return new Builder();
          }
      
      /**
       * Each field is reset together with its presence bit; super.clear also drops the builder's
       * unknown fields.
       */
      public Builder clear() {
              super.clear();
              name_ = "";
              bitField0_ = (bitField0_ & ~0x00000001);
              version_ = 0;
              bitField0_ = (bitField0_ & ~0x00000002);
              data_ = ByteString.EMPTY;
              bitField0_ = (bitField0_ & ~0x00000004);
              return this;
            }
      
      /**
       * Goes through buildPartial so cloning works even while name or version is still unset.
       */
      public Builder clone() {
              return create().mergeFrom(buildPartial());
            }
      
      public Descriptors.Descriptor
          getDescriptorForType() {
            return Packet.getActionDescriptor();
          }
      
      public Action getDefaultInstanceForType() {
            return Action.getDefaultInstance();
          }
      
      /**
       * Throws UninitializedMessageException when name or version was never set; buildPartial
       * skips this check.
       */
      public Action build() {
              Action result = buildPartial();
              if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
              }
              return result;
            }
      
      /**
       * Values are copied unconditionally but only set presence bits are carried over, so absent
       * fields hold their defaults with the bit clear. Example: after setVersion(5) alone,
       * to_bitField0_ is 0x2, name_ is "" and data_ is ByteString.EMPTY.
       */
      public Action buildPartial() {
              Action result = new Action(this);
              int from_bitField0_ = bitField0_;
              int to_bitField0_ = 0;
              if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                to_bitField0_ |= 0x00000001;
              }
              result.name_ = name_;
              if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                to_bitField0_ |= 0x00000002;
              }
              result.version_ = version_;
              if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                to_bitField0_ |= 0x00000004;
              }
              result.data_ = data_;
              result.bitField0_ = to_bitField0_;
              onBuilt();
              return result;
            }
      
      /**
       * Actions merge through the typed overload; any other message type falls back to the
       * superclass's descriptor-driven merge.
       */
      public Builder mergeFrom(Message other) {
              if (other instanceof Action) {
                return mergeFrom((Action)other);
              } else {
                super.mergeFrom(other);
                return this;
              }
            }
      
      /**
       * Each field present in other overwrites this builder's value and sets its bit; absent
       * fields leave the builder unchanged. Example: builder has version 1 and data X, other has
       * only version 2, result has version 2 and data X. name_ is copied in whatever form it
       * holds, so no UTF-8 conversion takes place.
       */
      public Builder mergeFrom(Action other) {
              if (other == Action.getDefaultInstance()) return this;
              if (other.hasName()) {
                bitField0_ |= 0x00000001;
                name_ = other.name_;
                onChanged();
              }
              if (other.hasVersion()) {
                setVersion(other.getVersion());
              }
              if (other.hasData()) {
                setData(other.getData());
              }
              this.mergeUnknownFields(other.getUnknownFields());
              return this;
            }
      
      /**
       * Same rule as the message's isInitialized, but recomputed on each call because builder
       * fields can change.
       */
      public final boolean isInitialized() {
              if (!hasName()) {
                
                return false;
              }
              if (!hasVersion()) {
                
                return false;
              }
              return true;
            }
      
      /**
       * Parses into a temporary message and merges it in. On a parse error the partial message is
       * still merged before the exception propagates, so the builder keeps the fields read up to
       * the failure; required fields are not checked here.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
              Action parsedMessage = null;
              try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
              } catch (InvalidProtocolBufferException e) {
                parsedMessage = (Action) e.getUnfinishedMessage();
                throw e;
              } finally {
                if (parsedMessage != null) {
                  mergeFrom(parsedMessage);
                }
              }
              return this;
            }
      /**
       * Presence bits with the same layout as the message: 0x1 name, 0x2 version, 0x4 data.
       */
      public int bitField0_;
      
      // required string name = 1;
      public Object name_ = "";
      
      public boolean hasName() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
      
      /**
       * Rejects null so name_ always holds a String or ByteString, which getName and getNameBytes
       * cast without checking.
       */
      public Builder setName(
              String value) {
            if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
            name_ = value;
            onChanged();
            return this;
          }
      
      // required int32 version = 2;
      public int version_ ;
      
      public boolean hasVersion() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
      
      /**
       * Sets the presence bit even for 0, so hasVersion becomes true and the field is written with
       * that value.
       */
      public Builder setVersion(
              int value) {
            bitField0_ |= 0x00000002;
          version_ = value;
          onChanged();
          return this;
        }
      
      // optional bytes data = 3;
      public ByteString data_ = ByteString.EMPTY;
      
      /**
       * An empty ByteString still counts as present and is written as a zero-length field: 1 tag
       * byte plus 1 length byte.
       */
      public Builder setData(ByteString value) {
            if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000004;
            data_ = value;
            onChanged();
            return this;
          }
    }
    
    static {
      // The default instance gets "", 0 and ByteString.EMPTY with every presence bit clear, so it
      // fails isInitialized.
      defaultInstance = new Action(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Read-only view shared by ReqPacket and its Builder; it adds nothing beyond MessageOrBuilder.
   */
  public interface ReqPacketOrBuilder extends MessageOrBuilder {
  }
  /**
   * Immutable message with a single repeated Action field (field 2); it has no required fields of
   * its own, but isInitialized requires every contained Action to be initialized.
   */
  public static final class ReqPacket extends GeneratedMessage
      implements ReqPacketOrBuilder {
    /**
     * Used by Builder.buildPartial, which assigns the action list after construction.
     */
    public ReqPacket(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    public ReqPacket(boolean noInit) {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    public static final ReqPacket defaultInstance;
    public static ReqPacket getDefaultInstance() {
      return defaultInstance;
    }

    public ReqPacket getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Unrecognised fields from parsing, written back unchanged after the actions.
     */
    public final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Tag 18 is field 2 with length-delimited wire type; each occurrence appends one Action, so
     * three such records yield a list of three in wire order. mutable_bitField0_ records whether a
     * private ArrayList has replaced the shared empty list.
     */
    public ReqPacket(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 18: {
              // The first element replaces the shared immutable empty list with a fresh ArrayList;
              // later elements reuse it.
              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                reqActions_ = new ArrayList<Action>();
                mutable_bitField0_ |= 0x00000001;
              }
              // readMessage reads the length prefix and parses the nested Action within that limit
              // through its parsePartialFrom, so nested required fields are not checked at this
              // point; the outer isInitialized check walks the elements.
              reqActions_.add(input.readMessage(Action.PARSER, extensionRegistry));
              break;
            }
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Only a list this constructor allocated is wrapped; otherwise reqActions_ is still the
        // empty list set by initFields, which is already immutable.
        if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
          reqActions_ = Collections.unmodifiableList(reqActions_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Packet.getReqPacketDescriptor();
    }

    public FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Packet.getReqPacketFieldAccessorTable()
          .ensureFieldAccessorsInitialized(
              ReqPacket.class, Builder.class);
    }

    /**
     * All parse entry points go through this parser; the checked parseFrom variants reject the
     * result if any contained Action lacks name or version.
     */
    public static Parser<ReqPacket> PARSER =
        new AbstractParser<ReqPacket>() {
      public ReqPacket parsePartialFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
        return new ReqPacket(input, extensionRegistry);
      }
    };

    @Override
    public Parser<ReqPacket> getParserForType() {
      return PARSER;
    }
    
    public static final int REQACTIONS_FIELD_NUMBER = 2;
    /**
     * After construction this is an unmodifiable list, returned directly by the list getters
     * below.
     */
    public List<Action> reqActions_;
    
    /**
     * Returns the internal list itself; calling add or remove on it throws because it is
     * unmodifiable or the shared empty list.
     */
    public List<Action> getReqActionsList() {
        return reqActions_;
      }
    
    public List<? extends ActionOrBuilder> 
            getReqActionsOrBuilderList() {
        return reqActions_;
      }
    
    public int getReqActionsCount() {
        return reqActions_.size();
      }
    
    /**
     * Delegates to List.get, so an index outside 0 to count-1 throws IndexOutOfBoundsException.
     */
    public Action getReqActions(int index) {
        return reqActions_.get(index);
      }
    
    public ActionOrBuilder getReqActionsOrBuilder(
            int index) {
        return reqActions_.get(index);
      }
    
    /**
     * The shared empty list stands for "no actions" until the parser or a builder installs a real
     * list.
     */
    private void initFields() {
        reqActions_ = Collections.emptyList();
      }
    /**
     * Same caching scheme as Action: -1 not computed, 0 false, 1 true.
     */
    public byte memoizedIsInitialized = -1;
    /**
     * An empty list counts as initialized. Example: with two actions where the second lacks
     * version, the loop reaches index 1, caches 0 and returns false.
     */
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;
    
        for (int i = 0; i < getReqActionsCount(); i++) {
          if (!getReqActions(i).isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        memoizedIsInitialized = 1;
        return true;
      }
    
    /**
     * Computing the size first fills each nested Action's cached size, which writeMessage uses for
     * the length prefix it writes before each element; elements go out in list order, each with
     * tag 18.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
        getSerializedSize();
        for (int i = 0; i < reqActions_.size(); i++) {
          output.writeMessage(2, reqActions_.get(i));
        }
        getUnknownFields().writeTo(output);
      }
    
    public int memoizedSerializedSize = -1;
    /**
     * Example: one Action whose own size is 7 costs 1 tag byte + 1 length byte + 7 = 9 bytes; with
     * no actions and no unknown fields the size is 0.
     */
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
    
        size = 0;
        for (int i = 0; i < reqActions_.size(); i++) {
          size += CodedOutputStream
            .computeMessageSize(2, reqActions_.get(i));
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
    
    public static final long serialVersionUID = 0L;
    @Override
        public Object writeReplace()
            throws java.io.ObjectStreamException {
          return super.writeReplace();
        }
    
    /**
     * All parseFrom overloads delegate to PARSER and so run the recursive initialization check on
     * the parsed result.
     */
    public static ReqPacket parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
    public static ReqPacket parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
    public static ReqPacket parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
    public static ReqPacket parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
    public static ReqPacket parseFrom(InputStream input)
            throws IOException {
          return PARSER.parseFrom(input);
        }
    public static ReqPacket parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }
    /**
     * Expects a varint length prefix before the message bytes, matching what a delimited writer
     * produces.
     */
    public static ReqPacket parseDelimitedFrom(InputStream input)
            throws IOException {
          return PARSER.parseDelimitedFrom(input);
        }
    public static ReqPacket parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
    public static ReqPacket parseFrom(CodedInputStream input)
            throws IOException {
          return PARSER.parseFrom(input);
        }
    public static ReqPacket parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }
    
    /**
     * newBuilder(prototype) and toBuilder merge the prototype's actions into an empty builder.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(ReqPacket prototype) {
        return newBuilder().mergeFrom(prototype);
      }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Used when a ReqPacket is edited as a nested field of another builder.
     */
    @Override
        public Builder newBuilderForType(
            BuilderParent parent) {
          Builder builder = new Builder(parent);
          return builder;
        }
    
    /**
     * Holds the action list in one of two forms: the plain list reqActions_ while
     * reqActionsBuilder_ is null, or a RepeatedFieldBuilder once getReqActionsFieldBuilder has
     * run, after which reqActions_ is null. Every list method branches on which form is active.
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder>
            implements ReqPacketOrBuilder {
      public FieldAccessorTable
          internalGetFieldAccessorTable() {
            return Packet.getReqPacketFieldAccessorTable()
                .ensureFieldAccessorsInitialized(
                    ReqPacket.class, Builder.class);
          }
      
      // Construct using Packet.ReqPacket.newBuilder()
      public Builder() {
              maybeForceBuilderInitialization();
            }
      
      public Builder(
              BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
          }
      /**
       * When the runtime flag is set, the list switches to the field-builder form as soon as the
       * builder is made.
       */
      public final void maybeForceBuilderInitialization() {
              if (GeneratedMessage.alwaysUseFieldBuilders) {
                getReqActionsFieldBuilder();
              }
            }
      public static Builder create() {
            return new Builder();
          }
      
      /**
       * Clears whichever form is active; in the plain form the ownership bit is also cleared
       * because the empty list is shared.
       */
      public Builder clear() {
              super.clear();
              if (reqActionsBuilder_ == null) {
                reqActions_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
              } else {
                reqActionsBuilder_.clear();
              }
              return this;
            }
      
      /**
       * Uses buildPartial so uninitialized nested actions do not block cloning.
       */
      public Builder clone() {
              return create().mergeFrom(buildPartial());
            }
      
      public Descriptors.Descriptor
          getDescriptorForType() {
            return Packet.getReqPacketDescriptor();
          }
      
      public ReqPacket getDefaultInstanceForType() {
            return ReqPacket.getDefaultInstance();
          }
      
      /**
       * Throws UninitializedMessageException when any contained Action lacks name or version.
       */
      public ReqPacket build() {
              ReqPacket result = buildPartial();
              if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
              }
              return result;
            }
      
      /**
       * In the plain form the list is wrapped unmodifiable and the ownership bit cleared, so a
       * later add copies into a fresh ArrayList instead of changing the list now shared with the
       * built message. In the field-builder form, build produces the list of built elements.
       */
      public ReqPacket buildPartial() {
              ReqPacket result = new ReqPacket(this);
              if (reqActionsBuilder_ == null) {
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                  reqActions_ = Collections.unmodifiableList(reqActions_);
                  bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.reqActions_ = reqActions_;
              } else {
                result.reqActions_ = reqActionsBuilder_.build();
              }
              onBuilt();
              return result;
            }
      
      /**
       * ReqPacket arguments take the typed path; other messages fall back to the superclass's
       * descriptor-driven merge.
       */
      public Builder mergeFrom(Message other) {
              if (other instanceof ReqPacket) {
                return mergeFrom((ReqPacket)other);
              } else {
                super.mergeFrom(other);
                return this;
              }
            }
      
      /**
       * Appends other's actions after this builder's. Example: builder [a], other [b, c] gives [a,
       * b, c]. When this builder's list is empty it shares other's unmodifiable list and clears
       * the ownership bit, so the copy happens only at the next change.
       */
      public Builder mergeFrom(ReqPacket other) {
              if (other == ReqPacket.getDefaultInstance()) return this;
              if (reqActionsBuilder_ == null) {
                if (!other.reqActions_.isEmpty()) {
                  if (reqActions_.isEmpty()) {
                    reqActions_ = other.reqActions_;
                    bitField0_ = (bitField0_ & ~0x00000001);
                  } else {
                    ensureReqActionsIsMutable();
                    reqActions_.addAll(other.reqActions_);
                  }
                  onChanged();
                }
              } else {
                if (!other.reqActions_.isEmpty()) {
                  // An empty field builder is discarded and the other list shared directly; a new
                  // field builder is made only when the runtime flag requires it.
                  if (reqActionsBuilder_.isEmpty()) {
                    reqActionsBuilder_.dispose();
                    reqActionsBuilder_ = null;
                    reqActions_ = other.reqActions_;
                    bitField0_ = (bitField0_ & ~0x00000001);
                    reqActionsBuilder_ = 
                      GeneratedMessage.alwaysUseFieldBuilders ?
                         getReqActionsFieldBuilder() : null;
                  } else {
                    reqActionsBuilder_.addAllMessages(other.reqActions_);
                  }
                }
              }
              this.mergeUnknownFields(other.getUnknownFields());
              return this;
            }
      
      /**
       * Recomputed on each call, checking each action in either list form.
       */
      public final boolean isInitialized() {
              for (int i = 0; i < getReqActionsCount(); i++) {
                if (!getReqActions(i).isInitialized()) {
                  
                  return false;
                }
              }
              return true;
            }
      
      /**
       * Merges whatever was parsed, even when parsing fails partway, before the exception
       * propagates.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
              ReqPacket parsedMessage = null;
              try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
              } catch (InvalidProtocolBufferException e) {
                parsedMessage = (ReqPacket) e.getUnfinishedMessage();
                throw e;
              } finally {
                if (parsedMessage != null) {
                  mergeFrom(parsedMessage);
                }
              }
              return this;
            }
      /**
       * Bit 0x1 means reqActions_ is a private ArrayList owned by this builder; it is an ownership
       * flag for copy-on-write, not field presence.
       */
      public int bitField0_;
      
      // repeated .Action reqActions = 2;
      public List<Action> reqActions_ =
        Collections.emptyList();
      /**
       * Copy-on-write: a shared or unmodifiable list is copied into a new ArrayList before the
       * first change, and the bit stops further copies.
       */
      public final void ensureReqActionsIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          reqActions_ = new ArrayList<Action>(reqActions_);
          bitField0_ |= 0x00000001;
         }
      }
      
      /**
       * Null until getReqActionsFieldBuilder runs; once set, it owns the elements and reqActions_
       * must not be read.
       */
      public RepeatedFieldBuilder<
              Action, Action.Builder, ActionOrBuilder> reqActionsBuilder_;
      
      /**
       * Reads the count from whichever list form is active.
       */
      public int getReqActionsCount() {
          if (reqActionsBuilder_ == null) {
            return reqActions_.size();
          } else {
            return reqActionsBuilder_.getCount();
          }
        }
      
      /**
       * Either form throws IndexOutOfBoundsException for an index outside the list.
       */
      public Action getReqActions(int index) {
          if (reqActionsBuilder_ == null) {
            return reqActions_.get(index);
          } else {
            return reqActionsBuilder_.getMessage(index);
          }
        }
      
      /**
       * In the plain form a null action is rejected before the list is made mutable, and the
       * change is reported to any parent through onChanged.
       */
      public Builder addReqActions(Action value) {
              if (reqActionsBuilder_ == null) {
                if (value == null) {
          throw new NullPointerException();
        }
        ensureReqActionsIsMutable();
                reqActions_.add(value);
                onChanged();
              } else {
                reqActionsBuilder_.addMessage(value);
              }
              return this;
            }
      
      // Switches the list over to a field builder; the plain list is dropped afterwards
      public final RepeatedFieldBuilder<
              Action, Action.Builder, ActionOrBuilder> 
          getReqActionsFieldBuilder() {
        if (reqActionsBuilder_ == null) {
          // The ownership bit tells the field builder whether it may change the list in place or
          // must copy it first; the parent and isClean let it report later changes upward.
          reqActionsBuilder_ = new RepeatedFieldBuilder<
              Action, Action.Builder, ActionOrBuilder>(
                  reqActions_,
                  ((bitField0_ & 0x00000001) == 0x00000001),
                  getParentForChildren(),
                  isClean());
          reqActions_ = null;
        }
        return reqActionsBuilder_;
      }
    }
    
    static {
      defaultInstance = new ReqPacket(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Read-only view shared by ResPacket and its Builder; it adds nothing beyond MessageOrBuilder.
   */
  public interface ResPacketOrBuilder extends MessageOrBuilder {
  }
  /**
   * Immutable message with a required int32 (field 1), an optional string (field 2) and a repeated
   * Action list (field 3); presence bits 0x1 and 0x2 track the first two, while the list is simply
   * empty when absent.
   */
  public static final class ResPacket extends GeneratedMessage
      implements ResPacketOrBuilder {
    /**
     * Used by Builder.buildPartial, which fills the fields and presence bits afterwards.
     */
    public ResPacket(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    public ResPacket(boolean noInit) {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    public static final ResPacket defaultInstance;
    public static ResPacket getDefaultInstance() {
      return defaultInstance;
    }

    public ResPacket getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Unrecognised fields from parsing, written back after the known fields.
     */
    public final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Tags handled: 8 is field 1 varint, 18 is field 2 length-delimited and 26 is field 3
     * length-delimited. Field 3's ownership bit in mutable_bitField0_ is 0x4, matching the bit the
     * Builder uses for the same list.
     */
    public ResPacket(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {
              bitField0_ |= 0x00000001;
              rescode_ = input.readInt32();
              break;
            }
            // Like Action's name, the text is kept as raw bytes and decoded only when getMsg is
            // called.
            case 18: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000002;
              msg_ = bs;
              break;
            }
            // The first Action replaces the shared empty list with a fresh ArrayList; later ones
            // append to it in wire order.
            case 26: {
              if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
                resActions_ = new ArrayList<Action>();
                mutable_bitField0_ |= 0x00000004;
              }
              resActions_.add(input.readMessage(Action.PARSER, extensionRegistry));
              break;
            }
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Only a list allocated during parsing needs wrapping; the empty default is already
        // immutable.
        if (((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
          resActions_ = Collections.unmodifiableList(resActions_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Packet.getResPacketDescriptor();
    }

    public FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Packet.getResPacketFieldAccessorTable()
          .ensureFieldAccessorsInitialized(
              ResPacket.class, Builder.class);
    }

    /**
     * All parse entry points go through this parser; the checked parseFrom variants reject a
     * result without field 1 or with any uninitialized Action.
     */
    public static Parser<ResPacket> PARSER =
        new AbstractParser<ResPacket>() {
      public ResPacket parsePartialFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
        return new ResPacket(input, extensionRegistry);
      }
    };

    @Override
    public Parser<ResPacket> getParserForType() {
      return PARSER;
    }
    
    /**
     * Presence bits: 0x1 for rescode and 0x2 for msg; the action list has no bit here, since its
     * emptiness stands for absence.
     */
    public int bitField0_;
    public static final int RESCODE_FIELD_NUMBER = 1;
    public int rescode_;
    
    public boolean hasRescode() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
    
    /**
     * Returns 0 both when 0 was sent and when the field is absent; hasRescode tells the two apart.
     */
    public int getRescode() {
        return rescode_;
      }
    public static final int MSG_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString, converted and cached by getMsg and getMsgBytes.
     */
    public Object msg_;
    
    public boolean hasMsg() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
    
    /**
     * Caches the decoded String only when the bytes are valid UTF-8, so invalid bytes survive a
     * parse-and-write round trip unchanged.
     */
    public String getMsg() {
        Object ref = msg_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            msg_ = s;
          }
          return s;
        }
      }
    /**
     * Caches the UTF-8 encoding so writeTo and getSerializedSize share a single conversion.
     */
    public ByteString getMsgBytes() {
        Object ref = msg_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          msg_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
    public static final int RESACTIONS_FIELD_NUMBER = 3;
    public List<Action> resActions_;
    
    /**
     * Returns the internal unmodifiable list directly.
     */
    public List<Action> getResActionsList() {
        return resActions_;
      }
    
    public List<? extends ActionOrBuilder> 
            getResActionsOrBuilderList() {
        return resActions_;
      }
    
    public int getResActionsCount() {
        return resActions_.size();
      }
    
    public Action getResActions(int index) {
        return resActions_.get(index);
      }
    
    public ActionOrBuilder getResActionsOrBuilder(
            int index) {
        return resActions_.get(index);
      }
    
    /**
     * Defaults with every presence bit clear, so a fresh instance lacks the required field 1.
     */
    private void initFields() {
        rescode_ = 0;
        msg_ = "";
        resActions_ = Collections.emptyList();
      }
    /**
     * -1 not computed, 0 false, 1 true, as in the other messages.
     */
    public byte memoizedIsInitialized = -1;
    /**
     * Requires field 1 and then checks every Action. Example: rescode set but one action missing
     * version gives false, cached as 0; rescode unset fails before the actions are checked.
     */
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;
    
        if (!hasRescode()) {
            memoizedIsInitialized = 0;
            return false;
          }
        for (int i = 0; i < getResActionsCount(); i++) {
          if (!getResActions(i).isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        memoizedIsInitialized = 1;
        return true;
      }
    
    /**
     * Order on the wire: field 1, field 2, then each Action with tag 26, then unknown fields;
     * sizing first fills the nested sizes used for each length prefix.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          output.writeInt32(1, rescode_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          output.writeBytes(2, getMsgBytes());
        }
        for (int i = 0; i < resActions_.size(); i++) {
          output.writeMessage(3, resActions_.get(i));
        }
        getUnknownFields().writeTo(output);
      }
    
    public int memoizedSerializedSize = -1;
    /**
     * Example: rescode 0 present and nothing else costs 1 tag byte + 1 varint byte = 2, while an
     * absent rescode costs 0, which is why the presence bit, not the value, decides what is
     * written.
     */
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
    
        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream
            .computeInt32Size(1, rescode_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream
            .computeBytesSize(2, getMsgBytes());
        }
        for (int i = 0; i < resActions_.size(); i++) {
          size += CodedOutputStream
            .computeMessageSize(3, resActions_.get(i));
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
    
    public static final long serialVersionUID = 0L;
    @Override
        public Object writeReplace()
            throws java.io.ObjectStreamException {
          return super.writeReplace();
        }
    
    /**
     * All parseFrom overloads delegate to PARSER and apply its initialization check.
     */
    public static ResPacket parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
    public static ResPacket parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
    public static ResPacket parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
    public static ResPacket parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
    public static ResPacket parseFrom(InputStream input)
            throws IOException {
          return PARSER.parseFrom(input);
        }
    public static ResPacket parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }
    /**
     * Reads a varint length prefix first, so consecutive messages can share one stream.
     */
    public static ResPacket parseDelimitedFrom(InputStream input)
            throws IOException {
          return PARSER.parseDelimitedFrom(input);
        }
    public static ResPacket parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
    public static ResPacket parseFrom(CodedInputStream input)
            throws IOException {
          return PARSER.parseFrom(input);
        }
    public static ResPacket parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }
    
    /**
     * newBuilder(prototype) and toBuilder merge the prototype into an empty builder.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(ResPacket prototype) {
        return newBuilder().mergeFrom(prototype);
      }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Used when a ResPacket is edited as a nested field of another builder.
     */
    @Override
        public Builder newBuilderForType(
            BuilderParent parent) {
          Builder builder = new Builder(parent);
          return builder;
        }
    
    /**
     * Keeps rescode and msg as Action.Builder keeps its fields, and the action list in the plain
     * or field-builder form as ReqPacket.Builder does; one bitField0_ mixes presence bits 0x1 and
     * 0x2 with the list ownership bit 0x4.
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder>
            implements ResPacketOrBuilder {
      public FieldAccessorTable
          internalGetFieldAccessorTable() {
            return Packet.getResPacketFieldAccessorTable()
                .ensureFieldAccessorsInitialized(
                    ResPacket.class, Builder.class);
          }
      
      // Construct using Packet.ResPacket.newBuilder()
      public Builder() {
              maybeForceBuilderInitialization();
            }
      
      public Builder(
              BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
          }
      /**
       * When the runtime flag is set, the action list switches to the field-builder form
       * immediately.
       */
      public final void maybeForceBuilderInitialization() {
              if (GeneratedMessage.alwaysUseFieldBuilders) {
                getResActionsFieldBuilder();
              }
            }
      public static Builder create() {
            return new Builder();
          }
      
      /**
       * Resets both scalar fields with their presence bits, then clears whichever list form is
       * active.
       */
      public Builder clear() {
              super.clear();
              rescode_ = 0;
              bitField0_ = (bitField0_ & ~0x00000001);
              msg_ = "";
              bitField0_ = (bitField0_ & ~0x00000002);
              if (resActionsBuilder_ == null) {
                resActions_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
              } else {
                resActionsBuilder_.clear();
              }
              return this;
            }
      
      /**
       * Built through buildPartial, so a missing rescode does not block cloning.
       */
      public Builder clone() {
              return create().mergeFrom(buildPartial());
            }
      
      public Descriptors.Descriptor
          getDescriptorForType() {
            return Packet.getResPacketDescriptor();
          }
      
      public ResPacket getDefaultInstanceForType() {
            return ResPacket.getDefaultInstance();
          }
      
      /**
       * Throws UninitializedMessageException when rescode is unset or any Action is uninitialized.
       */
      public ResPacket build() {
              ResPacket result = buildPartial();
              if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
              }
              return result;
            }
      
      /**
       * Only presence bits 0x1 and 0x2 reach the message; bit 0x4 is the builder's list ownership
       * flag and is cleared after the list is wrapped, so the next change to the builder copies
       * the list instead of altering the one now held by the message.
       */
      public ResPacket buildPartial() {
              ResPacket result = new ResPacket(this);
              int from_bitField0_ = bitField0_;
              int to_bitField0_ = 0;
              if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                to_bitField0_ |= 0x00000001;
              }
              result.rescode_ = rescode_;
              if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                to_bitField0_ |= 0x00000002;
              }
              result.msg_ = msg_;
              if (resActionsBuilder_ == null) {
                if (((bitField0_ & 0x00000004) == 0x00000004)) {
                  resActions_ = Collections.unmodifiableList(resActions_);
                  bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.resActions_ = resActions_;
              } else {
                result.resActions_ = resActionsBuilder_.build();
              }
              result.bitField0_ = to_bitField0_;
              onBuilt();
              return result;
            }
      
      /**
       * ResPacket arguments take the typed path; other messages use the superclass's
       * descriptor-driven merge.
       */
      public Builder mergeFrom(Message other) {
              if (other instanceof ResPacket) {
                return mergeFrom((ResPacket)other);
              } else {
                super.mergeFrom(other);
                return this;
              }
            }
      
      /**
       * Present scalar fields in other overwrite this builder's; actions are appended. Example:
       * builder rescode 1 with [a], other rescode 2 with msg "x" and [b] gives rescode 2, msg "x",
       * [a, b]. msg_ is copied in whatever form it holds, without conversion.
       */
      public Builder mergeFrom(ResPacket other) {
              if (other == ResPacket.getDefaultInstance()) return this;
              if (other.hasRescode()) {
                setRescode(other.getRescode());
              }
              if (other.hasMsg()) {
                bitField0_ |= 0x00000002;
                msg_ = other.msg_;
                onChanged();
              }
              if (resActionsBuilder_ == null) {
                if (!other.resActions_.isEmpty()) {
                  if (resActions_.isEmpty()) {
                    resActions_ = other.resActions_;
                    bitField0_ = (bitField0_ & ~0x00000004);
                  } else {
                    ensureResActionsIsMutable();
                    resActions_.addAll(other.resActions_);
                  }
                  onChanged();
                }
              } else {
                if (!other.resActions_.isEmpty()) {
                  // An empty field builder is dropped and the other list shared directly; a new
                  // field builder is made only when the runtime flag demands it.
                  if (resActionsBuilder_.isEmpty()) {
                    resActionsBuilder_.dispose();
                    resActionsBuilder_ = null;
                    resActions_ = other.resActions_;
                    bitField0_ = (bitField0_ & ~0x00000004);
                    resActionsBuilder_ = 
                      GeneratedMessage.alwaysUseFieldBuilders ?
                         getResActionsFieldBuilder() : null;
                  } else {
                    resActionsBuilder_.addAllMessages(other.resActions_);
                  }
                }
              }
              this.mergeUnknownFields(other.getUnknownFields());
              return this;
            }
      
      /**
       * Recomputed on each call: field 1 first, then each Action in whichever list form is active.
       */
      public final boolean isInitialized() {
              if (!hasRescode()) {
                
                return false;
              }
              for (int i = 0; i < getResActionsCount(); i++) {
                if (!getResActions(i).isInitialized()) {
                  
                  return false;
                }
              }
              return true;
            }
      
      /**
       * Parses into a temporary message and merges it, merging the partial result too before
       * rethrowing when parsing fails.
       */
      public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
              ResPacket parsedMessage = null;
              try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
              } catch (InvalidProtocolBufferException e) {
                parsedMessage = (ResPacket) e.getUnfinishedMessage();
                throw e;
              } finally {
                if (parsedMessage != null) {
                  mergeFrom(parsedMessage);
                }
              }
              return this;
            }
      /**
       * Bit 0x1 is rescode presence, 0x2 msg presence and 0x4 ownership of a private action list.
       */
      public int bitField0_;
      
      // required int32 rescode = 1;
      public int rescode_ ;
      
      public boolean hasRescode() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
      
      /**
       * Sets presence even for 0, so the field is written and satisfies isInitialized.
       */
      public Builder setRescode(
              int value) {
            bitField0_ |= 0x00000001;
          rescode_ = value;
          onChanged();
          return this;
        }
      
      // optional string msg = 2;
      public Object msg_ = "";
      
      // repeated .Action resActions = 3;
      public List<Action> resActions_ =
        Collections.emptyList();
      /**
       * Copy-on-write: the first change after sharing copies the list into a new ArrayList and
       * sets bit 0x4.
       */
      public final void ensureResActionsIsMutable() {
        if (!((bitField0_ & 0x00000004) == 0x00000004)) {
          resActions_ = new ArrayList<Action>(resActions_);
          bitField0_ |= 0x00000004;
         }
      }
      
      /**
       * Null until getResActionsFieldBuilder runs; afterwards resActions_ is null and all list
       * access must go through this builder.
       */
      public RepeatedFieldBuilder<
              Action, Action.Builder, ActionOrBuilder> resActionsBuilder_;
      
      /**
       * Counts in whichever list form is active.
       */
      public int getResActionsCount() {
          if (resActionsBuilder_ == null) {
            return resActions_.size();
          } else {
            return resActionsBuilder_.getCount();
          }
        }
      
      public Action getResActions(int index) {
          if (resActionsBuilder_ == null) {
            return resActions_.get(index);
          } else {
            return resActionsBuilder_.getMessage(index);
          }
        }
      
      // Switches the list over to a field builder; the plain list is dropped afterwards
      public final RepeatedFieldBuilder<
              Action, Action.Builder, ActionOrBuilder> 
          getResActionsFieldBuilder() {
        // Hands the current list to the field builder with the ownership bit, so the field builder
        // knows whether it must copy before changing it.
        if (resActionsBuilder_ == null) {
          resActionsBuilder_ = new RepeatedFieldBuilder<
              Action, Action.Builder, ActionOrBuilder>(
                  resActions_,
                  ((bitField0_ & 0x00000004) == 0x00000004),
                  getParentForChildren(),
                  isClean());
          resActions_ = null;
        }
        return resActionsBuilder_;
      }
    }
    
    static {
      // The default instance has rescode 0, msg "" and no actions, with every presence bit clear.
      defaultInstance = new ResPacket(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Per-message descriptors, assigned once by the static block below; each message's getDescriptor
   * returns one of them.
   */
  public static final Descriptors.Descriptor
    actionDescriptor;
  /**
   * Accessor tables built in the static block and bound to the message and builder classes lazily
   * by ensureFieldAccessorsInitialized.
   */
  public static 
    GeneratedMessage.FieldAccessorTable
      actionFieldAccessorTable;
  public static final Descriptors.Descriptor
    reqPacketDescriptor;
  public static 
    GeneratedMessage.FieldAccessorTable
      reqPacketFieldAccessorTable;
  public static final Descriptors.Descriptor
    resPacketDescriptor;
  public static 
    GeneratedMessage.FieldAccessorTable
      resPacketFieldAccessorTable;
  
  public static Descriptors.Descriptor
      getActionDescriptor() {
        return actionDescriptor;
      }
  public static GeneratedMessage.FieldAccessorTable
      getActionFieldAccessorTable() {
        return actionFieldAccessorTable;
      }
  public static Descriptors.Descriptor
      getReqPacketDescriptor() {
        return reqPacketDescriptor;
      }
  public static GeneratedMessage.FieldAccessorTable
      getReqPacketFieldAccessorTable() {
        return reqPacketFieldAccessorTable;
      }
  public static Descriptors.Descriptor
      getResPacketDescriptor() {
        return resPacketDescriptor;
      }
  public static GeneratedMessage.FieldAccessorTable
      getResPacketFieldAccessorTable() {
        return resPacketFieldAccessorTable;
      }
  /**
   * Returns the file descriptor stored by setDescriptor during Packet's static initialization.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
        return descriptor;
      }
  /**
   * Called from the descriptor assigner while the file descriptor is being built; the per-message
   * lookups below read what it stores.
   */
  public static Descriptors.FileDescriptor
      setDescriptor(Descriptors.FileDescriptor root) {
        descriptor = root;
        return root;
      }
  public static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor split across concatenated literals; it is parsed as a whole by
    // internalBuildGeneratedFileFrom, so every literal must stay in order.
    String[] descriptorData = {
      "\n\014Packet.proto\"5\n\006Action\022\014\n\004name\030\001 \002(\t\022\017" +
      "\n\007version\030\002 \002(\005\022\014\n\004data\030\003 \001(\014\"(\n\tReqPac" +
      "ket\022\033\n\nreqActions\030\002 \003(\0132\007.Action\"F\n\tResP" +
      "acket\022\017\n\007rescode\030\001 \002(\005\022\013\n\003msg\030\002 \001(\t\022\033\n\n" +
      "resActions\030\003 \003(\0132\007.ActionB\017\n\005protoB\006Pack" +
      "et"
    };
    // The runtime calls this with the built descriptor; storing it is what gives getDescriptor a
    // value for the lookups below, and returning null registers no extensions.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public ExtensionRegistry assignDescriptors(
            Descriptors.FileDescriptor root) {
          setDescriptor(root);
          return null;
        }
      };
    // Builds the file descriptor from the serialized data with an empty dependency array, then
    // hands it to the assigner.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
    // Message types are taken by position in the descriptor: 0 for Action, 1 for ReqPacket, 2 for
    // ResPacket, so the positions must follow the order of definitions in the serialized data.
    actionDescriptor = getDescriptor().getMessageTypes().get(0);
    // Field names are listed in descriptor field order, and accessor methods are resolved from
    // them when ensureFieldAccessorsInitialized first runs.
    actionFieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        actionDescriptor,
        new String[] { "Name", "Version", "Data", });
    // ReqPacket's single entry matches its one repeated field.
    reqPacketDescriptor = getDescriptor().getMessageTypes().get(1);
    reqPacketFieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        reqPacketDescriptor,
        new String[] { "ReqActions", });
    // ResPacket lists its three fields in field-number order.
    resPacketDescriptor = getDescriptor().getMessageTypes().get(2);
    resPacketFieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        resPacketDescriptor,
        new String[] { "Rescode", "Msg", "ResActions", });
  }
}
