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
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class MemberResult {
    public static Descriptors.FileDescriptor fileDescriptor;
    public static final Descriptors.Descriptor descriptor;
    public static GeneratedMessage.FieldAccessorTable fieldAccessorTable;

    public static final class Member extends GeneratedMessage implements MemberOrBuilder {
        public static Parser<Member> PARSER;
        public static final long serialVersionUID = 0L;
        public static final Member defaultInstance;
        public static final int ERRORMESSAGE_FIELD_NUMBER = 11;
        public static final int EXP_FIELD_NUMBER = 6;
        public static final int HEADIMGPATH_FIELD_NUMBER = 7;
        public static final int LASTMODIFYTIME_FIELD_NUMBER = 9;
        public static final int NICKNAME_FIELD_NUMBER = 8;
        public static final int QID_FIELD_NUMBER = 2;
        public static final int Q_FIELD_NUMBER = 3;
        public static final int RESCODE_FIELD_NUMBER = 1;
        public static final int SEX_FIELD_NUMBER = 5;
        public static final int TASKINFO_FIELD_NUMBER = 10;
        public static final int T_FIELD_NUMBER = 4;
        public final UnknownFieldSet unknownFields;
        public int bitField0_;
        public Object errorMessage_;
        public int exp_;
        public Object headImgPath_;
        public int lastModifyTime_;
        public Object nickName_;
        public Object q_;
        public Object qid_;
        public int rescode_;
        public int sex_;
        public Object t_;
        public Object taskInfo_;
        public byte memoizedIsInitialized = -1;
        public int memoizedSerializedSize = -1;

        static {
            PARSER = new AbstractParser<Member>() {
                @Override
                public Member parsePartialFrom(CodedInputStream stream, ExtensionRegistryLite lite)
                        throws InvalidProtocolBufferException {
                    return new Member(stream, lite);
                }
            };
            defaultInstance = new Member(true);
            defaultInstance.initFields();
        }

        public static Member getDefaultInstance() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return MemberResult.getDescriptor2();
        }

        private void initFields() {
            rescode_ = 0;
            qid_ = "";
            q_ = "";
            t_ = "";
            sex_ = 0;
            exp_ = 0;
            headImgPath_ = "";
            nickName_ = "";
            lastModifyTime_ = 0;
            taskInfo_ = "";
            errorMessage_ = "";
        }

        public static MemberBuilder newBuilder() {
            return MemberBuilder.create();
        }

        public static Member parseDelimitedFrom(InputStream stream) throws IOException {
            return PARSER.parseDelimitedFrom(stream);
        }

        public static Member parseFrom(ByteString string) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(string);
        }

        public String getErrorMessage() {
            Object error = errorMessage_;
            if (error instanceof String) {
                return (String) error;
            } else {
                ByteString bs = (ByteString) error;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    errorMessage_ = s;
                }

                return s;
            }
        }

        public ByteString getErrorMessageBytes() {
            Object raw = errorMessage_;
            if (raw instanceof String) {
                ByteString b =  ByteString.copyFromUtf8((String) raw);
                errorMessage_ = b;
                return b;
            } else {
                return (ByteString) raw;
            }
        }

        public int getExp() {
            return exp_;
        }

        public String getHeadImgPath() {
            Object obj = headImgPath_;
            if (obj instanceof String) {
                return (String) obj;
            } else {
                ByteString bs = (ByteString) obj;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    headImgPath_ = s;
                }

                return s;
            }
        }

        public ByteString getHeadImgPathBytes() {
            Object raw = headImgPath_;
            if (raw instanceof String) {
                ByteString b =  ByteString.copyFromUtf8((String) raw);
                headImgPath_ = b;
                return b;
            }

            return (ByteString) raw;
        }

        public int getLastModifyTime() {
            return lastModifyTime_;
        }

        public String getNickName() {
            Object obj = nickName_;
            if (obj instanceof String) {
                return (String) obj;
            } else {
                ByteString bs = (ByteString) obj;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    nickName_ = s;
                }

                return s;
            }
        }

        public ByteString getNickNameBytes() {
            Object raw = nickName_;
            if (raw instanceof String) {
                ByteString b =  ByteString.copyFromUtf8((String) raw);
                nickName_ = b;
                return b;
            }

            return (ByteString) raw;
        }

        public Parser<Member> getParserForType() {
            return PARSER;
        }

        public String getQ() {
            Object obj = q_;
            if (obj instanceof String) {
                return (String) obj;
            } else {
                ByteString bs = (ByteString) obj;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    q_ = s;
                }

                return s;
            }
        }

        public ByteString getQBytes() {
            Object raw = q_;
            if (raw instanceof String) {
                ByteString b =  ByteString.copyFromUtf8((String) raw);
                q_ = b;
                return b;
            }

            return (ByteString) raw;
        }

        public String getQid() {
            Object obj = qid_;
            if (obj instanceof String) {
                return (String) obj;
            } else {
                ByteString string = (ByteString) obj;
                String s = string.toStringUtf8();
                if (string.isValidUtf8()) {
                    qid_ = s;
                }

                return s;
            }
        }

        public ByteString getQidBytes() {
            Object raw = qid_;
            if (raw instanceof String) {
                ByteString b =  ByteString.copyFromUtf8((String) raw);
                qid_ = b;
                return b;
            }

            return (ByteString) raw;
        }

        public int getRescode() {
            return rescode_;
        }

        public int getSerializedSize() {
            int serializedSize = memoizedSerializedSize;
            if (serializedSize != -1) {
                return serializedSize;
            } else {
                serializedSize = 0;
                if ((bitField0_ & 1) == 1) {
                    serializedSize = 0 + CodedOutputStream.computeInt32Size(1, rescode_);
                }

                if ((bitField0_ & 2) == 2) {
                    serializedSize += CodedOutputStream.computeBytesSize(2, getQidBytes());
                }

                if ((bitField0_ & 4) == 4) {
                    serializedSize += CodedOutputStream.computeBytesSize(3, getQBytes());
                }

                if ((bitField0_ & 8) == 8) {
                    serializedSize += CodedOutputStream.computeBytesSize(4, getTBytes());
                }

                if ((bitField0_ & 16) == 16) {
                    serializedSize += CodedOutputStream.computeInt32Size(5, sex_);
                }

                if ((bitField0_ & 32) == 32) {
                    serializedSize += CodedOutputStream.computeInt32Size(6, exp_);
                }

                if ((bitField0_ & 64) == 64) {
                    serializedSize += CodedOutputStream.computeBytesSize(7, getHeadImgPathBytes());
                }

                if ((bitField0_ & 128) == 128) {
                    serializedSize += CodedOutputStream.computeBytesSize(8, getNickNameBytes());
                }

                if ((bitField0_ & 256) == 256) {
                    serializedSize += CodedOutputStream.computeInt32Size(9, lastModifyTime_);
                }

                if ((bitField0_ & 512) == 512) {
                    serializedSize += CodedOutputStream.computeBytesSize(10, getTaskInfoBytes());
                }

                if ((bitField0_ & 1024) == 1024) {
                    serializedSize += CodedOutputStream.computeBytesSize(11, getErrorMessageBytes());
                }

                serializedSize += getUnknownFields().getSerializedSize();
                memoizedSerializedSize = serializedSize;
                return serializedSize;
            }
        }

        public int getSex() {
            return sex_;
        }

        public String getT() {
            Object obj = t_;
            if (obj instanceof String) {
                return (String) obj;
            } else {
                ByteString bs = (ByteString) obj;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    t_ = s;
                }

                return s;
            }
        }

        public ByteString getTBytes() {
            Object raw = t_;
            if (raw instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) raw);
                t_ = b;
                return b;
            }

            return (ByteString) raw;
        }

        public String getTaskInfo() {
            Object obj = taskInfo_;
            if (obj instanceof String) {
                return (String) obj;
            } else {
                ByteString bs = (ByteString) obj;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    taskInfo_ = s;
                }

                return s;
            }
        }

        public ByteString getTaskInfoBytes() {
            Object raw = taskInfo_;
            if (raw instanceof String) {
                ByteString b =  ByteString.copyFromUtf8((String) raw);
                taskInfo_ = b;
                return b;
            }

            return (ByteString) raw;
        }

        public final UnknownFieldSet getUnknownFields() {
            return unknownFields;
        }

        public boolean hasErrorMessage() {
            return (bitField0_ & 1024) == 1024;
        }

        public boolean hasExp() {
            return (bitField0_ & 32) == 32;
        }

        public boolean hasHeadImgPath() {
            return (bitField0_ & 64) == 64;
        }

        public boolean hasLastModifyTime() {
            return (bitField0_ & 256) == 256;
        }

        public boolean hasNickName() {
            return (bitField0_ & 128) == 128;
        }

        public boolean hasQ() {
            return (bitField0_ & 4) == 4;
        }

        public boolean hasQid() {
            return (bitField0_ & 2) == 2;
        }

        public boolean hasRescode() {
            return (bitField0_ & 1) == 1;
        }

        public boolean hasSex() {
            return (bitField0_ & 16) == 16;
        }

        public boolean hasT() {
            return (bitField0_ & 8) == 8;
        }

        public boolean hasTaskInfo() {
            return (bitField0_ & 512) == 512;
        }

        public GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MemberResult.getFieldAccessorTable().ensureFieldAccessorsInitialized(Member.class, MemberBuilder.class);
        }

        public final boolean isInitialized() {
            byte isInit = memoizedIsInitialized;
            if (isInit == 1) {
                return true;
            } else if (isInit == 0) {
                return false;
            } else if (!hasRescode()) {
                memoizedIsInitialized = 0;
                return false;
            } else {
                memoizedIsInitialized = 1;
                return true;
            }
        }

        public Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public void writeTo(CodedOutputStream stream) throws IOException {
            getSerializedSize();
            if ((bitField0_ & 1) == 1) {
                stream.writeInt32(1, rescode_);
            }

            if ((bitField0_ & 2) == 2) {
                stream.writeBytes(2, getQidBytes());
            }

            if ((bitField0_ & 4) == 4) {
                stream.writeBytes(3, getQBytes());
            }

            if ((bitField0_ & 8) == 8) {
                stream.writeBytes(4, getTBytes());
            }

            if ((bitField0_ & 16) == 16) {
                stream.writeInt32(5, sex_);
            }

            if ((bitField0_ & 32) == 32) {
                stream.writeInt32(6, exp_);
            }

            if ((bitField0_ & 64) == 64) {
                stream.writeBytes(7, getHeadImgPathBytes());
            }

            if ((bitField0_ & 128) == 128) {
                stream.writeBytes(8, getNickNameBytes());
            }

            if ((bitField0_ & 256) == 256) {
                stream.writeInt32(9, lastModifyTime_);
            }

            if ((bitField0_ & 512) == 512) {
                stream.writeBytes(10, getTaskInfoBytes());
            }

            if ((bitField0_ & 1024) == 1024) {
                stream.writeBytes(11, getErrorMessageBytes());
            }

            getUnknownFields().writeTo(stream);
        }

        public static MemberBuilder newBuilder(Member prototype) {
            return newBuilder().mergeMember(prototype);
        }

        public static Member parseDelimitedFrom(InputStream stream, ExtensionRegistryLite lite)
                throws IOException {
            return PARSER.parseDelimitedFrom(stream, lite);
        }

        public static Member parseFrom(ByteString string, ExtensionRegistryLite lite)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(string, lite);
        }

        public Member(GeneratedMessage.Builder<?> builder) {
            super(builder);
            unknownFields = builder.getUnknownFields();
        }

        public static Member parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public Member getDefaultInstanceForType() {
            return defaultInstance;
        }

        public MemberBuilder toBuilder() {
            return newBuilder(this);
        }

        public static Member parseFrom(byte[] data, ExtensionRegistryLite lite)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, lite);
        }

        public MemberBuilder newBuilderForType() {
            return newBuilder();
        }

        public static Member parseFrom(InputStream stream) throws IOException {
            return PARSER.parseFrom(stream);
        }

        public MemberBuilder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return new MemberBuilder(parent);
        }

        public static Member parseFrom(
                InputStream stream,
                ExtensionRegistryLite lite)
                throws IOException {
            return PARSER.parseFrom(stream, lite);
        }

        public Member(boolean noInit) {
            unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static Member parseFrom(CodedInputStream stream) throws IOException {
            return PARSER.parseFrom(stream);
        }

        public static Member parseFrom(
                CodedInputStream stream,
                ExtensionRegistryLite lite)
                throws IOException {
            return PARSER.parseFrom(stream, lite);
        }

        //其实就是通过proto文件生成了输入，输出流，就能完成proto序列化和反序列化
        public Member(
                CodedInputStream stream,
                ExtensionRegistryLite lite)
                throws InvalidProtocolBufferException {
            initFields();
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
            boolean done = false;

            while (!done) {
                try {
                    try {
                        int tag = stream.readTag();
                        switch(tag) {
                            case 0:
                                // end of input
                                done = true;
                                break;
                            case 8:
                                bitField0_ |= 1;
                                rescode_ = stream.readInt32();
                                break;
                            case 18:
                                ByteString qidByte = stream.readBytes();
                                bitField0_ |= 2;
                                qid_ = qidByte;
                                break;
                            case 26:
                                ByteString qByte = stream.readBytes();
                                bitField0_ |= 4;
                                q_ = qByte;
                                break;
                            case 34:
                                ByteString tByte = stream.readBytes();
                                bitField0_ |= 8;
                                t_ = tByte;
                                break;
                            case 40:
                                bitField0_ |= 16;
                                sex_ = stream.readInt32();
                                break;
                            case 48:
                                bitField0_ |= 32;
                                exp_ = stream.readInt32();
                                break;
                            case 58:
                                ByteString headImgPathBytes = stream.readBytes();
                                bitField0_ |= 64;
                                headImgPath_ = headImgPathBytes;
                                break;
                            case 66:
                                ByteString nickNanmeBytes = stream.readBytes();
                                bitField0_ |= 128;
                                nickName_ = nickNanmeBytes;
                                break;
                            case 72:
                                bitField0_ |= 256;
                                lastModifyTime_ = stream.readInt32();
                                break;
                            case 82:
                                ByteString taskInfoBytes = stream.readBytes();
                                bitField0_ |= 512;
                                taskInfo_ = taskInfoBytes;
                                break;
                            case 90:
                                ByteString errorMessageByte = stream.readBytes();
                                bitField0_ |= 1024;
                                errorMessage_ = errorMessageByte;
                                break;
                            default:
                                if (!parseUnknownField(stream, unknownFieldsBuilder, lite, tag)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
                    }
                } catch (Throwable e) {
                    unknownFields = unknownFieldsBuilder.build();
                    makeExtensionsImmutable();
                    throw e;
                }
            }
            unknownFields = unknownFieldsBuilder.build();
            makeExtensionsImmutable();
        }

        public static final class MemberBuilder extends GeneratedMessage.Builder<MemberBuilder> implements MemberOrBuilder {
            public int bitField0;
            public Object errorMessage = "";
            public int exp;
            public Object headImgPath = "";
            public int lastModifyTime;
            public Object nickName = "";
            public Object q = "";
            public Object qid = "";
            public int rescode;
            public int sex;
            public Object t = "";
            public Object taskInfo = "";

            public static MemberBuilder create() {
                return new MemberBuilder();
            }

            public MemberBuilder mergeMember(Member member) {
                if (member == Member.getDefaultInstance()) {
                    return this;
                }

                if (member.hasRescode()) {
                    setRescode(member.getRescode());
                }

                if (member.hasQid()) {
                    bitField0 |= 2;
                    qid = member.qid_;
                    onChanged();
                }

                if (member.hasQ()) {
                    bitField0 |= 4;
                    q = member.q_;
                    onChanged();
                }

                if (member.hasT()) {
                    bitField0 |= 8;
                    t = member.t_;
                    onChanged();
                }

                if (member.hasSex()) {
                    setSex(member.getSex());
                }

                if (member.hasExp()) {
                    setExp(member.getExp());
                }

                if (member.hasHeadImgPath()) {
                    bitField0 |= 64;
                    headImgPath = member.headImgPath_;
                    onChanged();
                }

                if (member.hasNickName()) {
                    bitField0 |= 128;
                    nickName = member.nickName_;
                    onChanged();
                }

                if (member.hasLastModifyTime()) {
                    setLastModifyTime(member.getLastModifyTime());
                }

                if (member.hasTaskInfo()) {
                    bitField0 |= 512;
                    taskInfo = member.taskInfo_;
                    onChanged();
                }

                if (member.hasErrorMessage()) {
                    bitField0 |= 1024;
                    errorMessage = member.errorMessage_;
                    onChanged();
                }

                mergeUnknownFields(member.getUnknownFields());
                return this;
            }

            public MemberBuilder setLastModifyTime(int value) {
                bitField0 |= 256;
                lastModifyTime = value;
                onChanged();
                return this;
            }

            public MemberBuilder setRescode(int value) {
                bitField0 |= 1;
                rescode = value;
                onChanged();
                return this;
            }

            public MemberBuilder setSex(int value) {
                bitField0 |= 16;
                sex = value;
                onChanged();
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MemberResult.getDescriptor2();
            }

            public GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return MemberResult.getFieldAccessorTable().ensureFieldAccessorsInitialized(Member.class, MemberBuilder.class);
            }

            public final boolean isInitialized() {
                return hasRescode2();
            }

            public final void maybeForceBuilderInitialization() {
                boolean forceFieldBuilders = alwaysUseFieldBuilders;
            }

            public MemberBuilder mergeFrom(CodedInputStream stream, ExtensionRegistryLite lite) throws IOException {
                return mergeFromStream(stream,lite);
            }

            public MemberBuilder() {
                maybeForceBuilderInitialization();
            }

            public MemberBuilder clear() {
                clearFields();
                return this;
            }

            public MemberBuilder mergeFrom(Message message) {
                return mergeFromMessage(message);
            }

            public Member build() {
                Member result  = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }

                return result;
            }

            public Member buildPartial() {
                Member result = new Member(this);
                int bitField0 = this.bitField0;
                int toBitField0 = 0;
                if ((bitField0 & 1) == 1) {
                    toBitField0 |= 1;
                }

                result.rescode_ = rescode;
                if ((bitField0 & 2) == 2) {
                    toBitField0 |= 2;
                }

                result.qid_ = qid;
                if ((bitField0 & 4) == 4) {
                    toBitField0 |= 4;
                }

                result.q_ = q;
                if ((bitField0 & 8) == 8) {
                    toBitField0 |= 8;
                }

                result.t_ = t;
                if ((bitField0 & 16) == 16) {
                    toBitField0 |= 16;
                }

                result.sex_ = sex;
                if ((bitField0 & 32) == 32) {
                    toBitField0 |= 32;
                }

                result.exp_ = exp;
                if ((bitField0 & 64) == 64) {
                    toBitField0 |= 64;
                }

                result.headImgPath_ = headImgPath;
                if ((bitField0 & 128) == 128) {
                    toBitField0 |= 128;
                }

                result.nickName_ = nickName;
                if ((bitField0 & 256) == 256) {
                    toBitField0 |= 256;
                }

                result.lastModifyTime_ = lastModifyTime;
                if ((bitField0 & 512) == 512) {
                    toBitField0 |= 512;
                }

                result.taskInfo_ = taskInfo;
                bitField0 &= 1024;
                int bitField01 = toBitField0;
                if (bitField0 == 1024) {
                    bitField01 = toBitField0 | 1024;
                }

                result.errorMessage_ = errorMessage;
                result.bitField0_ = bitField01;
                onBuilt();
                return result;
            }

            public Member getDefaultInstanceForType() {
                return Member.getDefaultInstance();
            }

            public MemberBuilder clearFields() {
                super.clear();
                rescode = 0;
                bitField0 &= -2;
                qid = "";
                bitField0 &= -3;
                q = "";
                bitField0 &= -5;
                t = "";
                bitField0 &= -9;
                sex = 0;
                bitField0 &= -17;
                exp = 0;
                bitField0 &= -33;
                headImgPath = "";
                bitField0 &= -65;
                nickName = "";
                bitField0 &= -129;
                lastModifyTime = 0;
                bitField0 &= -257;
                taskInfo = "";
                bitField0 &= -513;
                errorMessage = "";
                bitField0 &= -1025;
                return this;
            }

            public MemberBuilder clone() {
                return create().mergeMember(this.buildPartial());
            }

            public MemberBuilder mergeFromMessage(Message message) {
                if (message instanceof Member) {
                    return this.mergeMember( (Member)message);
                } else {
                    super.mergeFrom(message);
                    return this;
                }
            }

            public MemberBuilder mergeFromStream(CodedInputStream stream, ExtensionRegistryLite lite)
                    throws IOException {
                Member mixed = null;

                try {
                    mixed = MemberResult.Member.PARSER.parsePartialFrom(stream,lite);
                } catch (InvalidProtocolBufferException e) {
                    mixed = (Member)e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (mixed != null) {
                        this.mergeMember(mixed);
                    }

                }

                return this;
            }

            public MemberBuilder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public boolean hasRescode2() {
                return (bitField0 & 1) == 1;
            }

            public MemberBuilder setExp(int value) {
                bitField0 |= 32;
                exp = value;
                onChanged();
                return this;
            }

            private static String toStr(Object value) {
                return value instanceof String ? (String) value : ((ByteString) value).toStringUtf8();
            }

            private static ByteString toBytes(Object value) {
                return value instanceof String ? ByteString.copyFromUtf8((String) value) : (ByteString) value;
            }

            private MemberBuilder setBit(int bit) {
                bitField0 |= bit;
                onChanged();
                return this;
            }

            private MemberBuilder clearBit(int bit) {
                bitField0 &= ~bit;
                onChanged();
                return this;
            }

            public boolean hasRescode() { return (bitField0 & 1) == 1; }
            public int getRescode() { return rescode; }
            public MemberBuilder clearRescode() { rescode = 0; return clearBit(1); }

            public boolean hasQid() { return (bitField0 & 2) == 2; }
            public String getQid() { return toStr(qid); }
            public ByteString getQidBytes() { return toBytes(qid); }
            public MemberBuilder setQid(String value) { qid = value; return setBit(2); }
            public MemberBuilder setQidBytes(ByteString value) { qid = value; return setBit(2); }
            public MemberBuilder clearQid() { qid = ""; return clearBit(2); }

            public boolean hasQ() { return (bitField0 & 4) == 4; }
            public String getQ() { return toStr(q); }
            public ByteString getQBytes() { return toBytes(q); }
            public MemberBuilder setQ(String value) { q = value; return setBit(4); }
            public MemberBuilder setQBytes(ByteString value) { q = value; return setBit(4); }
            public MemberBuilder clearQ() { q = ""; return clearBit(4); }

            public boolean hasT() { return (bitField0 & 8) == 8; }
            public String getT() { return toStr(t); }
            public ByteString getTBytes() { return toBytes(t); }
            public MemberBuilder setT(String value) { t = value; return setBit(8); }
            public MemberBuilder setTBytes(ByteString value) { t = value; return setBit(8); }
            public MemberBuilder clearT() { t = ""; return clearBit(8); }

            public boolean hasSex() { return (bitField0 & 16) == 16; }
            public int getSex() { return sex; }
            public MemberBuilder clearSex() { sex = 0; return clearBit(16); }

            public boolean hasExp() { return (bitField0 & 32) == 32; }
            public int getExp() { return exp; }
            public MemberBuilder clearExp() { exp = 0; return clearBit(32); }

            public boolean hasHeadImgPath() { return (bitField0 & 64) == 64; }
            public String getHeadImgPath() { return toStr(headImgPath); }
            public ByteString getHeadImgPathBytes() { return toBytes(headImgPath); }
            public MemberBuilder setHeadImgPath(String value) { headImgPath = value; return setBit(64); }
            public MemberBuilder setHeadImgPathBytes(ByteString value) { headImgPath = value; return setBit(64); }
            public MemberBuilder clearHeadImgPath() { headImgPath = ""; return clearBit(64); }

            public boolean hasNickName() { return (bitField0 & 128) == 128; }
            public String getNickName() { return toStr(nickName); }
            public ByteString getNickNameBytes() { return toBytes(nickName); }
            public MemberBuilder setNickName(String value) { nickName = value; return setBit(128); }
            public MemberBuilder setNickNameBytes(ByteString value) { nickName = value; return setBit(128); }
            public MemberBuilder clearNickName() { nickName = ""; return clearBit(128); }

            public boolean hasLastModifyTime() { return (bitField0 & 256) == 256; }
            public int getLastModifyTime() { return lastModifyTime; }
            public MemberBuilder clearLastModifyTime() { lastModifyTime = 0; return clearBit(256); }

            public boolean hasTaskInfo() { return (bitField0 & 512) == 512; }
            public String getTaskInfo() { return toStr(taskInfo); }
            public ByteString getTaskInfoBytes() { return toBytes(taskInfo); }
            public MemberBuilder setTaskInfo(String value) { taskInfo = value; return setBit(512); }
            public MemberBuilder setTaskInfoBytes(ByteString value) { taskInfo = value; return setBit(512); }
            public MemberBuilder clearTaskInfo() { taskInfo = ""; return clearBit(512); }

            public boolean hasErrorMessage() { return (bitField0 & 1024) == 1024; }
            public String getErrorMessage() { return toStr(errorMessage); }
            public ByteString getErrorMessageBytes() { return toBytes(errorMessage); }
            public MemberBuilder setErrorMessage(String value) { errorMessage = value; return setBit(1024); }
            public MemberBuilder setErrorMessageBytes(ByteString value) { errorMessage = value; return setBit(1024); }
            public MemberBuilder clearErrorMessage() { errorMessage = ""; return clearBit(1024); }
        }


    }

    public interface MemberOrBuilder extends MessageOrBuilder {
    }

    public static Descriptors.Descriptor getDescriptor2() {
        return descriptor;
    }

    public static GeneratedMessage.FieldAccessorTable getFieldAccessorTable() {
        return fieldAccessorTable;
    }

    public static Descriptors.FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    public static Descriptors.FileDescriptor setFileDescriptor(Descriptors.FileDescriptor fd) {
        fileDescriptor = fd;
        return fd;
    }

    static {
        String[] descriptorData = {"\n\u0012MemberResult.proto\"\u00bd\u0001\n\u0006Member\u0012" +
                "\u000f\n\u0007rescode\u0018\u0001 \u0002(\u0005\u0012\u000b\n\u0003qid\u0018\u0002 \u0001(" +
                "\t\u0012\t\n\u0001q\u0018\u0003 \u0001(\t\u0012\t\n\u0001t\u0018\u0004 \u0001(\t\u0012\u000b\n\u0003sex" +
                "\u0018\u0005 \u0001(\u0005\u0012\u000b\n\u0003exp\u0018\u0006 \u0001(\u0005\u0012\u0013\n\u000bhea" +
                "dImgPath\u0018\u0007 \u0001(\t\u0012\u0010\n\bnickName\u0018\b \u0001(\t\u0012\u0016\n\u000elas" +
                "tModifyTime\u0018\t \u0001(\u0005\u0012\u0010\n\btaskInfo\u0018\n \u0001(\t\u0012\u0014\n\ferror" +
                "Message\u0018\u000b \u0001(\tB\u0015\n\u0005protoB\fMemberResult"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner
                = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {

            public  ExtensionRegistry assignDescriptors(
                    Descriptors.FileDescriptor root) {
                setFileDescriptor(root);
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
        descriptor = (Descriptors.Descriptor)getFileDescriptor().getMessageTypes().get(0);
        fieldAccessorTable = new GeneratedMessage.FieldAccessorTable( descriptor,
                new String[]{"Rescode", "Qid", "Q", "T", "Sex", "Exp", "HeadImgPath", "NickName", "LastModifyTime", "TaskInfo", "ErrorMessage"});
    }
}
