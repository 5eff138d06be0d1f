/*
 * Converts linear PCM audio into one target encoding: mode 0 turns each supported input into
 * 4-byte float samples, and any other mode turns it into 16-bit samples written low byte first.
 * onConfigure rejects input that is not linear PCM and names the target format, or returns
 * AudioFormatInfo.NOT_SET when the input already has the target encoding. convert switches on the
 * inherited pendingInputFormat to pick a per-encoding loop. It sizes an output buffer through
 * replaceOutputBuffer and fills it, then moves the input position to its limit and flips the
 * output for reading.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class AudioSampleConverter extends BaseAudioProcessor {
    /**
     * Selects the direction for both methods: 0 produces floats, and every other value produces
     * 16-bit samples.
     */
    public final byte mode;

    public AudioSampleConverter(byte b) {
        this.mode = b;
    }

    // Scales a signed 32-bit sample to a float in [-1, 1] and writes its bits.
    public static void putScaledFloat(int i, ByteBuffer byteBuffer) {
        // Example: a 16-bit sample of 16384 arrives as 16384 << 16 = 1073741824 and scales to
        // about 0.5. The float's raw bits are then written with putInt, so the output buffer's
        // byte order applies.
        float f = (float) (i * 4.656612875245797E-10d);
        if (Float.isNaN(f)) {
            f = 0.0f;
        }
        byteBuffer.putInt(Float.floatToIntBits(f));
    }

    @Override
    public final AudioFormatInfo onConfigure(AudioFormatInfo format) throws UnhandledFormatException {
        switch (mode) {
            case 0:
                int encoding = format.encoding;
                if (!ArrayUtils.isLinearPcm(encoding)) {
                    throw new UnhandledFormatException(format);
                }
                // Sample rate and channel count are kept and only the encoding changes to 4. Input
                // already in encoding 4 gets NOT_SET instead of a new format.
                if (encoding != 4) {
                    return new AudioFormatInfo(format.sampleRate, format.channelCount, 4);
                }
                return AudioFormatInfo.NOT_SET;
            default:
                int inputEncoding = format.encoding;
                if (!ArrayUtils.isLinearPcm(inputEncoding)) {
                    throw new UnhandledFormatException(format);
                }
                // Same rule for the 16-bit direction: anything but encoding 2 is asked to become
                // encoding 2 at the same rate and channel count.
                if (inputEncoding != 2) {
                    return new AudioFormatInfo(format.sampleRate, format.channelCount, 2);
                }
                return AudioFormatInfo.NOT_SET;
        }
    }

    @Override
    public final void convert(ByteBuffer byteBuffer) {
        switch (mode) {
            case 0:
                int position = byteBuffer.position();
                int limit = byteBuffer.limit();
                // size counts the input bytes from position to limit. Each case below turns it
                // into the output byte count for its sample width.
                int size = limit - position;
                ByteBuffer outputBuffer = null;
                // The branch is chosen by the inherited pendingInputFormat, not by anything read
                // from the buffer itself.
                switch (this.pendingInputFormat.encoding) {
                    case 2:
                        // 2-byte samples become 4-byte floats, doubling the size: 100 input bytes
                        // are 50 samples and 200 output bytes.
                        outputBuffer = replaceOutputBuffer(size << 1);
                        while (position < limit) {
                            // Shifting left by 16 puts the 16-bit sample in the top bits of an
                            // int, so putScaledFloat's 32-bit scale maps it into [-1, 1].
                            putScaledFloat(byteBuffer.getShort(position) << 16, outputBuffer);
                            position += 2;
                        }
                        break;
                    case 3:
                        // 1-byte samples become 4 bytes each, so the output is four times the
                        // input.
                        outputBuffer = replaceOutputBuffer(size << 2);
                        while (position < limit) {
                            // Subtraction binds tighter than the shift. The unsigned byte is
                            // re-centred by 128 and then moved to the top byte, so 128 gives 0.0
                            // and 255 gives 127 << 24, about 0.99.
                            putScaledFloat((byteBuffer.get(position) & 255) - 128 << 24, outputBuffer);
                            position++;
                        }
                        break;
                    case 21:
                        // 3-byte samples become 4-byte floats: 99 input bytes are 33 samples and
                        // 132 output bytes. Each step reads three bytes from position, so the
                        // input must hold whole 3-byte samples.
                        outputBuffer = replaceOutputBuffer(size / 3 << 2);
                        while (position < limit) {
                            // The three sample bytes go to SetHelpers.bytesToInt in reverse buffer
                            // order with a zero last argument. The 1342177280 case passes them in
                            // buffer order instead.
                            putScaledFloat(SetHelpers.bytesToInt(byteBuffer.get(position + 2), byteBuffer.get(position + 1), byteBuffer.get(position), (byte) 0), outputBuffer);
                            position += 3;
                        }
                        break;
                    case 22:
                        // 4-byte integers map one-to-one onto 4-byte floats, so the output size
                        // equals the input size, and the full 32-bit value is scaled without a
                        // shift.
                        outputBuffer = replaceOutputBuffer(size);
                        while (position < limit) {
                            putScaledFloat(byteBuffer.getInt(position), outputBuffer);
                            position += 4;
                        }
                        break;
                    case 268435456:
                        outputBuffer = replaceOutputBuffer(size << 1);
                        while (position < limit) {
                            // Same as encoding 2, except the two bytes of each sample are swapped
                            // before widening.
                            putScaledFloat(Short.reverseBytes(byteBuffer.getShort(position)) << 16, outputBuffer);
                            position += 2;
                        }
                        break;
                    case 1342177280:
                        outputBuffer = replaceOutputBuffer((size / 3) << 2);
                        while (position < limit) {
                            putScaledFloat(SetHelpers.bytesToInt(byteBuffer.get(position), byteBuffer.get(position + 1), byteBuffer.get(position + 2), (byte) 0), outputBuffer);
                            position += 3;
                        }
                        break;
                    case 1610612736:
                        ByteBuffer reversedOutputBuffer = replaceOutputBuffer(size);
                        for (int offset = position; offset < limit; offset += 4) {
                            // Integer.reverseBytes swaps the byte order of each 4-byte sample
                            // before scaling; input and output sizes are equal.
                            putScaledFloat(Integer.reverseBytes(byteBuffer.getInt(offset)), reversedOutputBuffer);
                        }
                        outputBuffer = reversedOutputBuffer;
                        break;
                    case 1879048192:
                        // 8-byte doubles become 4-byte floats, halving the size. Values are
                        // narrowed by a plain cast, with no clamping to [-1, 1].
                        outputBuffer = replaceOutputBuffer(size / 2);
                        while (position < limit) {
                            outputBuffer.putFloat((float) byteBuffer.getDouble(position));
                            position += 8;
                        }
                        break;
                    case 1895825408:
                        outputBuffer = replaceOutputBuffer(size);
                        while (position < limit) {
                            // The 4 bytes are reversed as an int and reinterpreted as float bits,
                            // then copied without any scaling.
                            outputBuffer.putFloat(Float.intBitsToFloat(Integer.reverseBytes(byteBuffer.getInt(position))));
                            position += 4;
                        }
                        break;
                    case 1912602624:
                        outputBuffer = replaceOutputBuffer(size / 2);
                        while (position < limit) {
                            // Same as the double case, but the 8 bytes are reversed before being
                            // read as a double.
                            outputBuffer.putFloat((float) Double.longBitsToDouble(Long.reverseBytes(byteBuffer.getLong(position))));
                            position += 8;
                        }
                        break;
                    default:
                        // Any encoding without a case ends here. The method returns before moving
                        // the input position or flipping an output buffer.
                        TaskDispatcher.throwIllegalStateEmpty();
                        return;
                }
                ((Buffer) byteBuffer).position(byteBuffer.limit());
                ((Buffer) outputBuffer).flip();
                break;
            default:
                int inputPosition = byteBuffer.position();
                int inputLimit = byteBuffer.limit();
                // outputSize starts as the input byte count and is rescaled to two bytes per
                // sample. 1-byte input doubles, 3-byte input becomes (n / 3) * 2, 4-byte input
                // halves, 8-byte input quarters, and 2-byte input stays the same.
                int outputSize = inputLimit - inputPosition;
                switch (this.pendingInputFormat.encoding) {
                    case 3:
                        outputSize <<= 1;
                        break;
                    case 4:
                        outputSize /= 2;
                        break;
                    case 21:
                        outputSize = (outputSize / 3) << 1;
                        break;
                    case 22:
                        outputSize /= 2;
                        break;
                    case 268435456:
                        break;
                    case 1342177280:
                        outputSize = (outputSize / 3) << 1;
                        break;
                    case 1610612736:
                        outputSize /= 2;
                        break;
                    case 1879048192:
                        outputSize /= 4;
                        break;
                    case 1895825408:
                        outputSize /= 2;
                        break;
                    case 1912602624:
                        outputSize /= 4;
                        break;
                    // Encoding 2 also lands here, since it has no case; onConfigure returns
                    // NOT_SET for that input.
                    default:
                        TaskDispatcher.throwIllegalStateEmpty();
                        return;
                }
                // The buffer is sized once, then a second switch on the same encoding fills it,
                // reading from a fresh copy of the input position.
                ByteBuffer shortOutputBuffer = replaceOutputBuffer(outputSize);
                int readPosition = byteBuffer.position();
                int readLimit = byteBuffer.limit();
                switch (this.pendingInputFormat.encoding) {
                    case 3:
                        while (readPosition < readLimit) {
                            // The unsigned byte minus 128 becomes the high byte and the low byte
                            // is zero, so input 255 yields 127 << 8 = 32512.
                            shortOutputBuffer.put((byte) 0);
                            shortOutputBuffer.put((byte) ((byteBuffer.get(readPosition) & 255) - 128));
                            readPosition++;
                        }
                        break;
                    case 4:
                        while (readPosition < readLimit) {
                            // Floats are clamped to [-1, 1], scaled by 32767 and truncated toward
                            // zero. For example, 0.5f gives 16383, written as 0xFF then 0x3F, and
                            // -1.0f gives -32767, written as 0x01 then 0x80.
                            int sample = (int) (ArrayUtils.constrain(byteBuffer.getFloat(readPosition), -1.0f, 1.0f) * 32767.0f);
                            shortOutputBuffer.put((byte) (sample & 255));
                            shortOutputBuffer.put((byte) ((sample >> 8) & 255));
                            readPosition += 4;
                        }
                        break;
                    case 21:
                        while (readPosition < readLimit) {
                            // Keeps the last two of each sample's three bytes in order and drops
                            // the first.
                            shortOutputBuffer.put(byteBuffer.get(readPosition + 1));
                            shortOutputBuffer.put(byteBuffer.get(readPosition + 2));
                            readPosition += 3;
                        }
                        break;
                    case 22:
                        while (readPosition < readLimit) {
                            // Keeps bytes 2 and 3 of each 4-byte sample and drops bytes 0 and 1.
                            shortOutputBuffer.put(byteBuffer.get(readPosition + 2));
                            shortOutputBuffer.put(byteBuffer.get(readPosition + 3));
                            readPosition += 4;
                        }
                        break;
                    case 268435456:
                        while (readPosition < readLimit) {
                            // Swaps the two bytes of each sample.
                            shortOutputBuffer.put(byteBuffer.get(readPosition + 1));
                            shortOutputBuffer.put(byteBuffer.get(readPosition));
                            readPosition += 2;
                        }
                        break;
                    case 1342177280:
                        while (readPosition < readLimit) {
                            // Writes the first two bytes swapped and skips the third.
                            shortOutputBuffer.put(byteBuffer.get(readPosition + 1));
                            shortOutputBuffer.put(byteBuffer.get(readPosition));
                            readPosition += 3;
                        }
                        break;
                    case 1610612736:
                        while (readPosition < readLimit) {
                            // Writes the first two bytes swapped and skips the other two.
                            shortOutputBuffer.put(byteBuffer.get(readPosition + 1));
                            shortOutputBuffer.put(byteBuffer.get(readPosition));
                            readPosition += 4;
                        }
                        break;
                    case 1879048192:
                        while (readPosition < readLimit) {
                            // Doubles get the same clamp, scale and truncation as floats, using
                            // Math.max and Math.min in place of ArrayUtils.constrain.
                            int doubleSample = (int) (Math.max(-1.0d, Math.min(byteBuffer.getDouble(readPosition), 1.0d)) * 32767.0d);
                            shortOutputBuffer.put((byte) (doubleSample & 255));
                            shortOutputBuffer.put((byte) ((doubleSample >> 8) & 255));
                            readPosition += 8;
                        }
                        break;
                    case 1895825408:
                        while (readPosition < readLimit) {
                            // The 4 bytes are reversed before being read as float bits, then
                            // clamped and scaled like the float case.
                            int reversedSample = (int) (ArrayUtils.constrain(Float.intBitsToFloat(Integer.reverseBytes(byteBuffer.getInt(readPosition))), -1.0f, 1.0f) * 32767.0f);
                            shortOutputBuffer.put((byte) (reversedSample & 255));
                            shortOutputBuffer.put((byte) ((reversedSample >> 8) & 255));
                            readPosition += 4;
                        }
                        break;
                    case 1912602624:
                        while (readPosition < readLimit) {
                            // The 8 bytes are reversed and read as a double, which is then handled
                            // like the double case.
                            int reversedDoubleSample = (int) (Math.max(-1.0d, Math.min(Double.longBitsToDouble(Long.reverseBytes(byteBuffer.getLong(readPosition))), 1.0d)) * 32767.0d);
                            shortOutputBuffer.put((byte) (reversedDoubleSample & 255));
                            shortOutputBuffer.put((byte) ((reversedDoubleSample >> 8) & 255));
                            readPosition += 8;
                        }
                        break;
                    default:
                        TaskDispatcher.throwIllegalStateEmpty();
                        return;
                }
                ((Buffer) byteBuffer).position(byteBuffer.limit());
                ((Buffer) shortOutputBuffer).flip();
                return;
        }
    }
}
