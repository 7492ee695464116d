package proto;

import com.google.protobuf.AbstractMessage;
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
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CacherPersistence {
    public static final Descriptors.Descriptor internal_static_CacherData_descriptor;
    public static GeneratedMessage.FieldAccessorTable internal_static_CacherData_fieldAccessorTable;
    public static final Descriptors.Descriptor internal_static_CacherNode_descriptor;
    public static GeneratedMessage.FieldAccessorTable internal_static_CacherNode_fieldAccessorTable;
    public static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {"\n\u0017CacherPersistence.proto\">\n\nCacherData\u0012\u0014\n\fnodeCurCou" +
                "nt\u0018\u0001 \u0002(\u0005\u0012\u001a\n\u0005nodes\u0018\u0002 \u0003(\u000b2\u000b.CacherNode\"" +
                "'\n\nCacherNode\u0012\u000b\n\u0003key\u0018\u0001 \u0002(\f\u0012\f\n\u0004data\u0018\u0002 \u0001(\fB" +
                "\u001a\n\u0005protoB\u0011CacherPersistence"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                setFileDescriptor(root);
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
    }

    static {
        internal_static_CacherData_descriptor = getFileDescriptor().getMessageTypes().get(0);
        internal_static_CacherData_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_CacherData_descriptor, new String[]{"NodeCurCount", "Nodes"});
        internal_static_CacherNode_descriptor = getFileDescriptor().getMessageTypes().get(1);
        internal_static_CacherNode_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_CacherNode_descriptor, new String[]{"Key", "Data"});
    }

    public static Descriptors.FileDescriptor setFileDescriptor(Descriptors.FileDescriptor fd) {
        descriptor = fd;
        return fd;
    }

    public static Descriptors.FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    public static Descriptors.Descriptor getCacherNodeDescriptor() {
        return internal_static_CacherNode_descriptor;
    }

    public static GeneratedMessage.FieldAccessorTable getCacherNodeAccessorTable() {
        return internal_static_CacherNode_fieldAccessorTable;
    }

    public static Descriptors.Descriptor getCacherDataDescriptor() {
        return internal_static_CacherData_descriptor;
    }

    public static GeneratedMessage.FieldAccessorTable getCacherDataAccessorTable() {
        return internal_static_CacherData_fieldAccessorTable;
    }

    public interface CacherDataOrBuilder extends MessageOrBuilder {
    }

    public static final class CacherData extends GeneratedMessage implements CacherDataOrBuilder {
        public static final int NODECURCOUNT_FIELD_NUMBER = 1;
        public static final int NODES_FIELD_NUMBER = 2;
        public static Parser<CacherData> PARSER = new AbstractParser<CacherData>() {
            public CacherData parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new CacherData(input, extensionRegistry);
            }
        };
        public static final long serialVersionUID = 0;
        // Static field
        public static final CacherData defaultInstance = new CacherData(true);
        public final UnknownFieldSet unknownFields;
        public int bitField0_;
        public int nodeCurCount_;
        public List<CacherNode> nodes_;
        public byte memoizedIsInitialized = -1;
        public int memoizedSerializedSize = -1;

        static {
            defaultInstance.initFields();
        }

        public CacherData(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            initFields();
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8:
                            bitField0_ |= 1;
                            nodeCurCount_ = input.readInt32();
                            break;
                        case 18:
                            if ((mutable_bitField0_ & 2) != 2) {
                                nodes_ = new ArrayList<CacherNode>();
                                mutable_bitField0_ |= 2;
                            }
                            nodes_.add(input.readMessage(CacherNode.PARSER, extensionRegistry));
                            break;
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                if ((mutable_bitField0_ & 2) == 2) {
                    nodes_ = Collections.unmodifiableList(nodes_);
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public CacherData(GeneratedMessage.Builder<?> builder) {
            super(builder);
            unknownFields = builder.getUnknownFields();
        }

        public CacherData(boolean noInit) {
            unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static CacherData getDefaultInstance() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return getCacherDataDescriptor();
        }

        private void initFields() {
            nodeCurCount_ = 0;
            nodes_ = Collections.emptyList();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(CacherData prototype) {
            return newBuilder().mergeData(prototype);
        }

        public static CacherData parseDelimitedFrom(InputStream input) throws IOException {
            return (CacherData) PARSER.parseDelimitedFrom(input);
        }

        public static CacherData parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CacherData) PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static CacherData parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (CacherData) PARSER.parseFrom(data);
        }

        public static CacherData parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (CacherData) PARSER.parseFrom(data, extensionRegistry);
        }

        public static CacherData parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (CacherData) PARSER.parseFrom(data);
        }

        public static CacherData parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (CacherData) PARSER.parseFrom(data, extensionRegistry);
        }

        public static CacherData parseFrom(InputStream input) throws IOException {
            return (CacherData) PARSER.parseFrom(input);
        }

        public static CacherData parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CacherData) PARSER.parseFrom(input, extensionRegistry);
        }

        public static CacherData parseFrom(CodedInputStream input) throws IOException {
            return (CacherData) PARSER.parseFrom(input);
        }

        public static CacherData parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CacherData) PARSER.parseFrom(input, extensionRegistry);
        }

        public CacherData getDefaultInstanceForType() {
            return defaultInstance;
        }

        public int getNodeCurCount() {
            return nodeCurCount_;
        }

        public CacherNode getNodes(int index) {
            return nodes_.get(index);
        }

        public int getNodesCount() {
            return nodes_.size();
        }

        public List<CacherNode> getNodesList() {
            return nodes_;
        }

        public CacherNodeOrBuilder getNodesOrBuilder(int index) {
            return nodes_.get(index);
        }

        public List<? extends CacherNodeOrBuilder> getNodesOrBuilderList() {
            return nodes_;
        }

        public Parser<CacherData> getParserForType() {
            return PARSER;
        }

        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((bitField0_ & 1) == 1) {
                size += CodedOutputStream.computeInt32Size(1, nodeCurCount_);
            }
            for (int i = 0; i < nodes_.size(); ++i) {
                size += CodedOutputStream.computeMessageSize(2, nodes_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        public final UnknownFieldSet getUnknownFields() {
            return unknownFields;
        }

        public boolean hasNodeCurCount() {
            return (bitField0_ & 1) == 1;
        }

        public GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return getCacherDataAccessorTable().ensureFieldAccessorsInitialized(CacherData.class, Builder.class);
        }

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            if (!hasNodeCurCount()) {
                memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < getNodesCount(); ++i) {
                if (!getNodes(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return new Builder(parent);
        }

        public Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((bitField0_ & 1) == 1) {
                output.writeInt32(1, nodeCurCount_);
            }
            for (int i = 0; i < nodes_.size(); ++i) {
                output.writeMessage(2, nodes_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        public static final class Builder extends GeneratedMessage.Builder implements CacherDataOrBuilder {
            public int bitField;
            public int nodeCurCount;
            public RepeatedFieldBuilder<CacherNode, CacherNode.Builder, CacherNodeOrBuilder> nodesFieldBuilder;
            public List<CacherNode> nodes = Collections.emptyList();

            public Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public Builder() {
                maybeForceBuilderInitialization();
            }

            public static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                nodeCurCount = 0;
                bitField &= ~1;
                if (nodesFieldBuilder == null) {
                    nodes = Collections.emptyList();
                    bitField &= ~2;
                } else {
                    nodesFieldBuilder.clear();
                }
                return this;
            }

            public Builder clone() {
                return create().mergeData(buildPartial());
            }

            public CacherData build() {
                CacherData result = buildPartial();
                if (!result.isInitialized()) {
                    throw AbstractMessage.Builder.newUninitializedMessageException(result);
                }
                return result;
            }

            public CacherData buildPartial() {
                CacherData result = new CacherData(this);
                int from_bitField0_ = bitField;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) == 1) {
                    to_bitField0_ |= 1;
                }
                result.nodeCurCount_ = nodeCurCount;
                if (nodesFieldBuilder == null) {
                    if ((bitField & 2) == 2) {
                        nodes = Collections.unmodifiableList(nodes);
                        bitField &= ~2;
                    }
                    result.nodes_ = nodes;
                } else {
                    result.nodes_ = nodesFieldBuilder.build();
                }
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public CacherData getDefaultInstanceForType() {
                return CacherData.getDefaultInstance();
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return CacherPersistence.getCacherDataDescriptor();
            }

            public Builder mergeData(CacherData other) {
                if (other == CacherData.getDefaultInstance()) {
                    return this;
                }
                if (other.hasNodeCurCount()) {
                    setNodeCurCount(other.getNodeCurCount());
                }
                if (nodesFieldBuilder == null) {
                    if (!other.nodes_.isEmpty()) {
                        if (nodes.isEmpty()) {
                            nodes = other.nodes_;
                            bitField &= ~2;
                        } else {
                            ensureNodesIsMutable();
                            nodes.addAll(other.nodes_);
                        }
                        onChanged();
                    }
                } else if (!other.nodes_.isEmpty()) {
                    if (nodesFieldBuilder.isEmpty()) {
                        nodesFieldBuilder.dispose();
                        nodesFieldBuilder = null;
                        nodes = other.nodes_;
                        bitField &= ~2;
                        nodesFieldBuilder = (GeneratedMessage.alwaysUseFieldBuilders ? getNodesFieldBuilder() : null);
                    } else {
                        nodesFieldBuilder.addAllMessages(other.nodes_);
                    }
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                CacherData parsedMessage = null;
                try {
                    parsedMessage = (CacherData) CacherData.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (CacherData) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeData(parsedMessage);
                    }
                }
                return this;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof CacherData) {
                    return mergeData((CacherData) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public final void ensureNodesIsMutable() {
                if ((bitField & 2) != 2) {
                    nodes = new ArrayList<CacherNode>(nodes);
                    bitField |= 2;
                }
            }

            public final RepeatedFieldBuilder<CacherNode, CacherNode.Builder, CacherNodeOrBuilder> getNodesFieldBuilder() {
                if (nodesFieldBuilder == null) {
                    nodesFieldBuilder = new RepeatedFieldBuilder<CacherNode, CacherNode.Builder, CacherNodeOrBuilder>(nodes, (bitField & 2) == 2, getParentForChildren(), isClean());
                    nodes = null;
                }
                return nodesFieldBuilder;
            }

            public final void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                    getNodesFieldBuilder();
                }
            }

            public CacherNode getNodes(int index) {
                if (nodesFieldBuilder == null) {
                    return nodes.get(index);
                }
                return nodesFieldBuilder.getMessage(index);
            }

            public int getNodesCount() {
                if (nodesFieldBuilder == null) {
                    return nodes.size();
                }
                return nodesFieldBuilder.getCount();
            }

            public boolean hasNodeCurCount() {
                return (bitField & 1) == 1;
            }

            public GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return CacherPersistence.getCacherDataAccessorTable().ensureFieldAccessorsInitialized(CacherData.class, Builder.class);
            }

            public final boolean isInitialized() {
                if (!hasNodeCurCount()) {
                    return false;
                }
                for (int i = 0; i < getNodesCount(); ++i) {
                    if (!getNodes(i).isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            public Builder setNodeCurCount(int value) {
                bitField |= 1;
                nodeCurCount = value;
                onChanged();
                return this;
            }
        }
    }

    public interface CacherNodeOrBuilder extends MessageOrBuilder {
    }

    public static final class CacherNode extends GeneratedMessage implements CacherNodeOrBuilder {
        public static final int DATA_FIELD_NUMBER = 2;
        public static final int KEY_FIELD_NUMBER = 1;
        public static Parser<CacherNode> PARSER = new AbstractParser<CacherNode>() {
            public CacherNode parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new CacherNode(input, extensionRegistry);
            }
        };
        public static final long serialVersionUID = 0;
        // Static field
        public static final CacherNode defaultInstance = new CacherNode(true);
        public final UnknownFieldSet unknownFields;
        public int bitField0_;
        public ByteString data_;
        public ByteString key_;
        public byte memoizedIsInitialized = -1;
        public int memoizedSerializedSize = -1;

        static {
            defaultInstance.initFields();
        }

        public CacherNode(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10:
                            bitField0_ |= 1;
                            key_ = input.readBytes();
                            break;
                        case 18:
                            bitField0_ |= 2;
                            data_ = input.readBytes();
                            break;
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public CacherNode(GeneratedMessage.Builder<?> builder) {
            super(builder);
            unknownFields = builder.getUnknownFields();
        }

        public CacherNode(boolean noInit) {
            unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static CacherNode getDefaultInstance() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return getCacherNodeDescriptor();
        }

        private void initFields() {
            data_ = key_ = ByteString.EMPTY;
        }

        public static Builder newBuilder() {
            return Builder.createBuilder();
        }

        public static Builder newBuilder(CacherNode prototype) {
            return newBuilder().mergeNode(prototype);
        }

        public static CacherNode parseDelimitedFrom(InputStream input) throws IOException {
            return (CacherNode) PARSER.parseDelimitedFrom(input);
        }

        public static CacherNode parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CacherNode) PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static CacherNode parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (CacherNode) PARSER.parseFrom(data);
        }

        public static CacherNode parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (CacherNode) PARSER.parseFrom(data, extensionRegistry);
        }

        public static CacherNode parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (CacherNode) PARSER.parseFrom(data);
        }

        public static CacherNode parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (CacherNode) PARSER.parseFrom(data, extensionRegistry);
        }

        public static CacherNode parseFrom(InputStream input) throws IOException {
            return (CacherNode) PARSER.parseFrom(input);
        }

        public static CacherNode parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CacherNode) PARSER.parseFrom(input, extensionRegistry);
        }

        public static CacherNode parseFrom(CodedInputStream input) throws IOException {
            return (CacherNode) PARSER.parseFrom(input);
        }

        public static CacherNode parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (CacherNode) PARSER.parseFrom(input, extensionRegistry);
        }

        public CacherNode getDefaultInstanceForType() {
            return defaultInstance;
        }

        public ByteString getData() {
            return data_;
        }

        public ByteString getKey() {
            return key_;
        }

        public Parser<CacherNode> getParserForType() {
            return PARSER;
        }

        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((bitField0_ & 1) == 1) {
                size += CodedOutputStream.computeBytesSize(1, key_);
            }
            if ((bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeBytesSize(2, data_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        public final UnknownFieldSet getUnknownFields() {
            return unknownFields;
        }

        public boolean hasData() {
            return (bitField0_ & 2) == 2;
        }

        public boolean hasKey() {
            return (bitField0_ & 1) == 1;
        }

        public GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return getCacherNodeAccessorTable().ensureFieldAccessorsInitialized(CacherNode.class, Builder.class);
        }

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            if (!hasKey()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return new Builder(parent);
        }

        public Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((bitField0_ & 1) == 1) {
                output.writeBytes(1, key_);
            }
            if ((bitField0_ & 2) == 2) {
                output.writeBytes(2, data_);
            }
            getUnknownFields().writeTo(output);
        }

        public static final class Builder extends GeneratedMessage.Builder implements CacherNodeOrBuilder {
            public int bitField;
            public ByteString data;
            public ByteString key;

            public Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                key = ByteString.EMPTY;
                data = ByteString.EMPTY;
                maybeForceBuilderInitialization();
            }

            public Builder() {
                key = ByteString.EMPTY;
                data = ByteString.EMPTY;
                maybeForceBuilderInitialization();
            }

            public static Builder create() {
                return new Builder();
            }

            public static Builder createBuilder() {
                return create();
            }

            public final void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            public Builder clear() {
                super.clear();
                key = ByteString.EMPTY;
                bitField &= ~1;
                data = ByteString.EMPTY;
                bitField &= ~2;
                return this;
            }

            public Builder clone() {
                return create().mergeNode(buildPartial());
            }

            public CacherNode build() {
                CacherNode result = buildPartial();
                if (!result.isInitialized()) {
                    throw AbstractMessage.Builder.newUninitializedMessageException(result);
                }
                return result;
            }

            public CacherNode buildPartial() {
                CacherNode result = new CacherNode(this);
                int from_bitField0_ = bitField;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) == 1) {
                    to_bitField0_ |= 1;
                }
                result.key_ = key;
                if ((from_bitField0_ & 2) == 2) {
                    to_bitField0_ |= 2;
                }
                result.data_ = data;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public CacherNode getDefaultInstanceForType() {
                return CacherNode.getDefaultInstance();
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return CacherPersistence.getCacherNodeDescriptor();
            }

            public boolean hasKey() {
                return (bitField & 1) == 1;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                CacherNode parsedMessage = null;
                try {
                    parsedMessage = (CacherNode) CacherNode.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (CacherNode) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeNode(parsedMessage);
                    }
                }
                return this;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof CacherNode) {
                    return mergeNode((CacherNode) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return CacherPersistence.getCacherNodeAccessorTable().ensureFieldAccessorsInitialized(CacherNode.class, Builder.class);
            }

            public final boolean isInitialized() {
                if (!hasKey()) {
                    return false;
                }
                return true;
            }

            public Builder mergeNode(CacherNode other) {
                if (other == CacherNode.getDefaultInstance()) {
                    return this;
                }
                if (other.hasKey()) {
                    setKey(other.getKey());
                }
                if (other.hasData()) {
                    setData(other.getData());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder setData(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 2;
                data = value;
                onChanged();
                return this;
            }

            public Builder setKey(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 1;
                key = value;
                onChanged();
                return this;
            }
        }
    }
}
