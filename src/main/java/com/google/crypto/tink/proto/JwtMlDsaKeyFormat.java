package com.google.crypto.tink.proto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.CodedInputStream;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class JwtMlDsaKeyFormat extends
    GeneratedMessageLite<JwtMlDsaKeyFormat, JwtMlDsaKeyFormat.Builder> implements
    JwtMlDsaKeyFormatOrBuilder {
  private JwtMlDsaKeyFormat() {
  }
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

  public static final int ALGORITHM_FIELD_NUMBER = 2;
  private int algorithm_;
  /**
   * @return The enum numeric value on the wire for algorithm.
   */
  @Override
  public int getAlgorithmValue() {
    return algorithm_;
  }
  /**
   * @return The algorithm.
   */
  @Override
  public JwtMlDsaAlgorithm getAlgorithm() {
    JwtMlDsaAlgorithm result = JwtMlDsaAlgorithm.forNumber(algorithm_);
    return result == null ? JwtMlDsaAlgorithm.UNRECOGNIZED : result;
  }
  /**
   * @param value The enum numeric value on the wire for algorithm to set.
   */
  private void setAlgorithmValueField(int value) {
    algorithm_ = value;
  }
  /**
   * @param value The algorithm to set.
   */
  private void setAlgorithmField(JwtMlDsaAlgorithm value) {
    algorithm_ = value.getNumber();
    
  }
  private void clearAlgorithmField() {
    
    algorithm_ = 0;
  }

  public static JwtMlDsaKeyFormat parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static JwtMlDsaKeyFormat parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static JwtMlDsaKeyFormat parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static JwtMlDsaKeyFormat parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static JwtMlDsaKeyFormat parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static JwtMlDsaKeyFormat parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static JwtMlDsaKeyFormat parseFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static JwtMlDsaKeyFormat parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static JwtMlDsaKeyFormat parseDelimitedFrom(InputStream input)
      throws InvalidProtocolBufferException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static JwtMlDsaKeyFormat parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static JwtMlDsaKeyFormat parseFrom(CodedInputStream input)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static JwtMlDsaKeyFormat parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(JwtMlDsaKeyFormat prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        JwtMlDsaKeyFormat, Builder>
      implements
      JwtMlDsaKeyFormatOrBuilder {
    // Construct using com.google.crypto.tink.proto.JwtMlDsaKeyFormat.newBuilder()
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
     * @return The enum numeric value on the wire for algorithm.
     */
    @Override
    public int getAlgorithmValue() {
      return instance.getAlgorithmValue();
    }
    /**
     * @param value The enum numeric value on the wire for algorithm to use.
     * @return This builder for chaining.
     */
    public Builder setAlgorithmValue(int value) {
      copyOnWrite();
      instance.setAlgorithmValueField(value);
      return this;
    }
    /**
     * @return The algorithm.
     */
    @Override
    public JwtMlDsaAlgorithm getAlgorithm() {
      return instance.getAlgorithm();
    }
    /**
     * @param value The algorithm to set.
     * @return This builder for chaining.
     */
    public Builder setAlgorithm(JwtMlDsaAlgorithm value) {
      copyOnWrite();
      instance.setAlgorithmField(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearAlgorithm() {
      copyOnWrite();
      instance.clearAlgorithmField();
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
        return new JwtMlDsaKeyFormat();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "version_",
            "algorithm_",
          };
          String info =
              "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u000b\u0002" +
              "\f";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<JwtMlDsaKeyFormat> parser = PARSER;
        if (parser == null) {
          synchronized (JwtMlDsaKeyFormat.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<JwtMlDsaKeyFormat>(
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


  private static final JwtMlDsaKeyFormat DEFAULT_INSTANCE;
  static {
    JwtMlDsaKeyFormat defaultInstance = new JwtMlDsaKeyFormat();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      JwtMlDsaKeyFormat.class, defaultInstance);
  }

  public static JwtMlDsaKeyFormat getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<JwtMlDsaKeyFormat> PARSER;

  public static Parser<JwtMlDsaKeyFormat> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
