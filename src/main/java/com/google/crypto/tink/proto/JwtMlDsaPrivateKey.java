package com.google.crypto.tink.proto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.CodedInputStream;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <pre>
 * A JWT ML-DSA private key is an ML-DSA key augmented with a version.
 * </pre>
 */
public final class JwtMlDsaPrivateKey extends
    GeneratedMessageLite<JwtMlDsaPrivateKey, JwtMlDsaPrivateKey.Builder> implements
    JwtMlDsaPrivateKeyOrBuilder {
  private JwtMlDsaPrivateKey() {
    keyValue_ = ByteString.EMPTY;
  }
  private int bitField0_;
  public static final int VERSION_FIELD_NUMBER = 1;
  private int version_;
  /**
   * @return The version.
   */
  @Override
  public int getVersion() {
    return version_;
  }
  /**
   * @param value The version to set.
   */
  private void setVersionField(int value) {
    
    version_ = value;
  }
  private void clearVersionField() {
    

    version_ = 0;
  }

  public static final int KEY_VALUE_FIELD_NUMBER = 2;
  private ByteString keyValue_;
  /**
   * @return The keyValue.
   */
  @Override
  public ByteString getKeyValue() {
    return keyValue_;
  }
  /**
   * @param value The keyValue to set.
   */
  private void setKeyValueField(ByteString value) {
    value.getClass();
  
    keyValue_ = value;
  }
  private void clearKeyValueField() {
    
    keyValue_ = getDefaultInstance().getKeyValue();
  }

  public static final int PUBLIC_KEY_FIELD_NUMBER = 3;
  private JwtMlDsaPublicKey publicKey_;
  @Override
  public boolean hasPublicKey() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  @Override
  public JwtMlDsaPublicKey getPublicKey() {
    return publicKey_ == null ? JwtMlDsaPublicKey.getDefaultInstance() : publicKey_;
  }
  private void setPublicKeyField(JwtMlDsaPublicKey value) {
    value.getClass();
  publicKey_ = value;
    bitField0_ |= 0x00000001;
    }
  @SuppressWarnings("ReferenceEquality")
  private void mergePublicKeyField(JwtMlDsaPublicKey value) {
    value.getClass();
  if (publicKey_ != null &&
        publicKey_ != JwtMlDsaPublicKey.getDefaultInstance()) {
      publicKey_ =
        JwtMlDsaPublicKey.newBuilder(publicKey_).mergeFrom(value).buildPartial();
    } else {
      publicKey_ = value;
    }
    bitField0_ |= 0x00000001;
  }
  private void clearPublicKeyField() {  publicKey_ = null;
    bitField0_ = (bitField0_ & ~0x00000001);
  }

  public static JwtMlDsaPrivateKey parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static JwtMlDsaPrivateKey parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static JwtMlDsaPrivateKey parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static JwtMlDsaPrivateKey parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static JwtMlDsaPrivateKey parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static JwtMlDsaPrivateKey parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static JwtMlDsaPrivateKey parseFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static JwtMlDsaPrivateKey parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static JwtMlDsaPrivateKey parseDelimitedFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static JwtMlDsaPrivateKey parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static JwtMlDsaPrivateKey parseFrom(
      CodedInputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static JwtMlDsaPrivateKey parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(JwtMlDsaPrivateKey prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * <pre>
   * A JWT ML-DSA private key is an ML-DSA key augmented with a version.
   * </pre>
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
        JwtMlDsaPrivateKey, Builder>
      implements
      JwtMlDsaPrivateKeyOrBuilder {
    // Construct using com.google.crypto.tink.proto.JwtMlDsaPrivateKey.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * @return The version.
     */
    @Override
    public int getVersion() {
      return instance.getVersion();
    }
    /**
     * @param value The version to set.
     * @return This builder for chaining.
     */
    public Builder setVersion(int value) {
      copyOnWrite();
      instance.setVersionField(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearVersion() {
      copyOnWrite();
      instance.clearVersionField();
      return this;
    }

    /**
     * @return The keyValue.
     */
    @Override
    public ByteString getKeyValue() {
      return instance.getKeyValue();
    }
    /**
     * @param value The keyValue to set.
     * @return This builder for chaining.
     */
    public Builder setKeyValue(ByteString value) {
      copyOnWrite();
      instance.setKeyValueField(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearKeyValue() {
      copyOnWrite();
      instance.clearKeyValueField();
      return this;
    }

    @Override
    public boolean hasPublicKey() {
      return instance.hasPublicKey();
    }
    @Override
    public JwtMlDsaPublicKey getPublicKey() {
      return instance.getPublicKey();
    }
    public Builder setPublicKey(JwtMlDsaPublicKey value) {
      copyOnWrite();
      instance.setPublicKeyField(value);
      return this;
      }
    public Builder setPublicKey(
        JwtMlDsaPublicKey.Builder builderForValue) {
      copyOnWrite();
      instance.setPublicKeyField(builderForValue.build());
      return this;
    }
    public Builder mergePublicKey(JwtMlDsaPublicKey value) {
      copyOnWrite();
      instance.mergePublicKeyField(value);
      return this;
    }
    public Builder clearPublicKey() {  copyOnWrite();
      instance.clearPublicKeyField();
      return this;
    }

  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new JwtMlDsaPrivateKey();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "bitField0_",
            "version_",
            "keyValue_",
            "publicKey_",
          };
          String info =
              "\u0000\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u000b\u0002" +
              "\n\u0003\u1009\u0000";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<JwtMlDsaPrivateKey> parser = PARSER;
        if (parser == null) {
          synchronized (JwtMlDsaPrivateKey.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<JwtMlDsaPrivateKey>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    }
    throw new NullPointerException();
  }


  private static final JwtMlDsaPrivateKey DEFAULT_INSTANCE;
  static {
    JwtMlDsaPrivateKey defaultInstance = new JwtMlDsaPrivateKey();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      JwtMlDsaPrivateKey.class, defaultInstance);
  }

  public static JwtMlDsaPrivateKey getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<JwtMlDsaPrivateKey> PARSER;

  public static Parser<JwtMlDsaPrivateKey> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
