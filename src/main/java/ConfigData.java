import java.io.DataInputStream;

/**
 * A list of text items read from the stream's current position: an unsigned short count, then
 * each item as a DataInputStream UTF string. Only its own bytes are read, so the stream goes on
 * with the data after it. A read failure keeps the items read so far, and count says how many.
 */
public class ConfigData {
    public int count;
    private String items[];

    public ConfigData(DataInputStream stream) {
        try {
            items = new String[stream.readUnsignedShort()];
            for (count = 0; count < items.length; count++)
                items[count] = stream.readUTF();
        } catch (Exception exception) {
        }
    }

    public String getItemText(int index) {
        return items[index];
    }
}
