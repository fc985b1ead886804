/*
 * Encodes text as an Aztec symbol through the ZXing Writer interface. encode turns the hints into
 * charset, error-correction and layer settings. encodeAztec checks the format and runs the ZXing
 * encoder. renderMatrix scales the resulting module grid by a whole-number factor and centres it
 * on the output.
 */
package aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.util.Map;

public final class AztecWriter implements Writer {
  private static BitMatrix renderMatrix(AztecCode matrixData, int width, int height) {
    BitMatrix pixelBitMatrix = matrixData.getMatrix();
    
    if (pixelBitMatrix == null) {
      throw new IllegalStateException();
    } 
    
    int codeWidth = pixelBitMatrix.getWidth();
    int codeHeight = pixelBitMatrix.getHeight();
    int outputWidth = Math.max(width, codeWidth);
    int outputHeight = Math.max(height, codeHeight);
    // This is the largest whole scale that fits both axes, and it is never below 1 because each
    // output size is at least the code size. Example: a 15x15 code in 100x80 gives min(6, 5) = 5,
    // a 75x75 symbol, left padding 12 and top padding 2.
    int multiple = Math.min(outputWidth / codeWidth, outputHeight / codeHeight);
    
    int leftPadding = (outputWidth - codeWidth * multiple) / 2;
    int topPadding = (outputHeight - codeHeight * multiple) / 2;
    
    BitMatrix output = new BitMatrix(outputWidth, outputHeight);
    int inputY = 0;
    
    // Input indices step one module while output coordinates step one multiple, so each set module
    // becomes a filled multiple-by-multiple square.
    for (int outputY = topPadding; inputY < codeHeight; outputY += multiple) {
      int inputX = 0;
      
      for (int outputX = leftPadding; inputX < codeWidth; outputX += multiple) {
        if (pixelBitMatrix.get(inputX, inputY)) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
        inputX++;
      }
      inputY++;
    } 
    
    return output;
  }
  
  private static BitMatrix encodeAztec(String contents, BarcodeFormat format, int width, int height, Charset charset, int minECCPercent, int layers) {
    if (format != BarcodeFormat.AZTEC)
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format); 

    return renderMatrix(Encoder.encode(contents, minECCPercent, layers, charset), width, height);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
    // Defaults apply when hints are null or lack a key. Without a charset hint the bytes are
    // ISO-8859-1 and no ECI is written; a hinted charset is marked by its ECI for the reader.
    Charset charset = null;

    int eccPercent = 33;
    // The default of 0 layers lets the encoder choose the symbol size.
    int layers = 0;
    
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) 
        charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()); 
      
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION))
        eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString()); 

      if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) 
        layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString()); 
    } 

    return encodeAztec(contents, format, width, height, charset, eccPercent, layers);
  }
}
