/*
 * Carries one decoded barcode: its text, raw bytes with a bit count, format, location points,
 * optional metadata and a creation time in milliseconds. The three constructors chain into the
 * last one. The shortest stamps the current time, and the middle one derives numBits from the byte
 * array. Points and metadata stay mutable after construction. addResultPoints appends points,
 * putAllMetadata merges a whole map, and putMetadata inserts one entry.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encapsulates the result of decoding a barcode within an image.
 */
public final class BarcodeResult {

  public final String text;
  public final byte[] rawBytes;
  public final int numBits;
  public ResultPoint[] resultPoints;
  public final BarcodeFormat format;
  public Map<ResultMetadataType,Object> resultMetadata;
  public final long timestamp;

  public BarcodeResult(String text, byte[] rawBytes, ResultPoint[] resultPoints, BarcodeFormat format) {
    this(text, rawBytes, resultPoints, format, System.currentTimeMillis());
  }

  public BarcodeResult(String text, byte[] rawBytes, ResultPoint[] resultPoints, BarcodeFormat format, long timestamp) {
    // Eight bits per byte, so a 3-byte array gives numBits 24; a null array gives 0.
    this(text, rawBytes, rawBytes == null ? 0 : 8 * rawBytes.length, resultPoints, format, timestamp);
  }

  public BarcodeResult(String text, byte[] rawBytes, int numBits, ResultPoint[] resultPoints, BarcodeFormat format, long timestamp) {
    this.text = text;
    this.rawBytes = rawBytes;
    this.numBits = numBits;
    this.resultPoints = resultPoints;
    this.format = format;
    // Metadata stays null until putAllMetadata supplies a map or putMetadata creates one.
    this.resultMetadata = null;
    this.timestamp = timestamp;
  }

  public BarcodeFormat getFormat() {
    return format;
  }

  public byte[] getRawBytes() {
    return rawBytes;
  }

  public Map<ResultMetadataType,Object> getResultMetadata() {
    return resultMetadata;
  }

  public ResultPoint[] getResultPoints() {
    return resultPoints;
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    // Yields only the decoded text, which may be null.
    return text;
  }

  public void addResultPoints(ResultPoint[] newPoints) {
    final ResultPoint[] oldPoints = resultPoints;
    // With no existing points the given array is adopted as is, even if null or empty. Otherwise a
    // null or empty array changes nothing.
    if (oldPoints == null) {
      resultPoints = newPoints;
    } else if (newPoints != null && newPoints.length > 0) {
      // A fresh array holds old points first, then new ones: 2 old plus 3 new gives 5 elements.
      final ResultPoint[] allPoints = new ResultPoint[oldPoints.length + newPoints.length];
      System.arraycopy(oldPoints, 0, allPoints, 0, oldPoints.length);
      System.arraycopy(newPoints, 0, allPoints, oldPoints.length, newPoints.length);
      resultPoints = allPoints;
    }
  }

  public void putAllMetadata(Map<ResultMetadataType,Object> metadata) {
    if (metadata != null) {
      if (resultMetadata == null) {
        // The first non-null map is kept by reference, so later puts write into the caller's map.
        resultMetadata = metadata;
      } else {
        resultMetadata.putAll(metadata);
      }
    }
  }

  public void putMetadata(ResultMetadataType type, Object value) {
    if (resultMetadata == null) {
      // An EnumMap keyed by ResultMetadataType; a second put for the same type replaces the
      // earlier value.
      resultMetadata = new EnumMap<>(ResultMetadataType.class);
    }
    resultMetadata.put(type, value);
  }

}
