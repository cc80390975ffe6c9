import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Build step: writes the game's text table sr.ini from a text file of "id text" lines (blank lines
 * and lines starting with '#' are skipped). Layout, as ArenaCanvas.loadStrings reads it: an int
 * count of languages; per language a UTF code and an int offset from the start of the stream; at
 * the offset an int count of entries, an int highest index, then an int index and a UTF text per
 * entry. Usage: java tools/TextTable.java en.txt sr.ini
 */
public class TextTable {
    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream entries = new DataOutputStream(table);
        int count = 0, maxIndex = 0;
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            entries.writeInt(index);
            entries.writeUTF(space < 0 ? "" : line.substring(space + 1));
            maxIndex = Math.max(maxIndex, index);
            count++;
        }
        Files.createDirectories(Paths.get(args[1]).toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
            out.writeInt(1);
            out.writeUTF("en");
            out.writeInt(4 + 4 + 4);
            out.writeInt(count);
            out.writeInt(maxIndex);
            table.writeTo(out);
        }
    }
}
