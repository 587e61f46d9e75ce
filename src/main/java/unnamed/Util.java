package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Resource loading, random numbers and box tests.
 */
public final class Util
{
    private static final Random random = new Random();

    public static Image loadImage(String name)
    {
        try
        {
            // An unreadable resource gives null, so callers must check the result.
            return Image.createImage(name);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * size is only a hint for the buffer; the stream is read whole.
     */
    public static Image loadImage(String name, int size)
    {
        try
        {
            // A missing resource gives a null stream; the read below then throws, and the catch
            // returns null.
            InputStream in = Util.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream(size);
            byte[] buffer = new byte[1024];
            // read returns -1 at the end; a read of 0 bytes also ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] bytes = out.toByteArray();
            return Image.createImage(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads count rows of cols big-endian shorts.
     */
    public static short[][] loadMotions(int count, int cols, String name)
    {
        // The array exists before reading, so if the file runs short, EOFException stops the read
        // and the rest stay 0.
        short[][] motions = new short[count][cols];
        try
        {
            DataInputStream in = new DataInputStream(Util.class.getResourceAsStream(name));
            for (int i = 0; i < count; i++)
            {
                for (int j = 0; j < cols; j++)
                {
                    motions[i][j] = in.readShort();
                }
            }
            in.close();
        }
        catch (IOException e) { }
        return motions;
    }

    /**
     * lengths holds one byte a frame, its row count; data holds the rows, cols big-endian shorts
     * each, frame after frame.
     */
    public static short[][][] loadFrames(int count, int cols, String lengths, String data)
    {
        // If a file runs short, the frame being read keeps zeros and later frames stay null.
        short[][][] frames = new short[count][][];
        try
        {
            DataInputStream rows = new DataInputStream(Util.class.getResourceAsStream(lengths));
            DataInputStream in = new DataInputStream(Util.class.getResourceAsStream(data));
            for (int i = 0; i < count; i++)
            {
                // One unsigned byte per frame, so a frame holds 0 to 255 rows.
                frames[i] = new short[rows.readUnsignedByte()][cols];
                for (int j = 0; j < frames[i].length; j++)
                {
                    for (int k = 0; k < cols; k++)
                    {
                        frames[i][j][k] = in.readShort();
                    }
                }
            }
            rows.close();
            in.close();
        }
        catch (IOException e) { }
        return frames;
    }

    /** A number in [0, n). */
    public static int randomInt(int n)
    {
        // >>> 1 clears the sign bit, so the remainder is never negative; n must be positive.
        return (random.nextInt() >>> 1) % n;
    }

    /** A number in [min, max], both included. */
    public static int randomInt(int min, int max)
    {
        // For 3..5 this is 3 plus a number in [0, 3).
        return min + randomInt(max - min + 1);
    }

    /**
     * Two boxes {left, top, right, bottom, near, far} meet when they overlap on all three axes.
     */
    public static boolean overlap(int left1, int top1, int right1, int bottom1, int near1, int far1,
                                  int left2, int top2, int right2, int bottom2, int near2, int far2)
    {
        // Edges that only touch still count, since every test uses <=: right1 10 and left2 10
        // meet.
        return left1 <= right2 && left2 <= right1 && top1 <= bottom2 && top2 <= bottom1 && near1 <= far2 && near2 <= far1;
    }
}
