// Stand-in for the Paper server (a host program) written so ZendaLor can run here: a block's material and state.
package standin.server;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A block material with its state properties, written as {@code minecraft:oak_stairs[facing=north]}. */
final class StandinBlockData implements BlockData {

    private final Material material;
    private final Map<String, String> states;

    StandinBlockData(Material material, Map<String, String> states) {
        if (!material.isBlock()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        this.material = material;
        this.states = new TreeMap<>(states);
    }

    /** Reads the text form; a bare material name also reads. Throws when it names no block. */
    static StandinBlockData parse(String text) {
        Objects.requireNonNull(text, "data");
        String trimmed = text.trim();
        int open = trimmed.indexOf('[');
        String name = open < 0 ? trimmed : trimmed.substring(0, open);
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Could not parse data: " + text);
        }
        Map<String, String> states = new TreeMap<>();
        if (open >= 0) {
            if (!trimmed.endsWith("]")) {
                throw new IllegalArgumentException("Could not parse data: " + text);
            }
            String body = trimmed.substring(open + 1, trimmed.length() - 1).trim();
            for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
                String[] parts = pair.split("=", 2);
                if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
                    throw new IllegalArgumentException("Could not parse data: " + text);
                }
                // Keys and values are kept as written, without checking them against the block;
                // Paper's parser rejects a property the block lacks or a value it does not allow.
                states.put(parts[0].trim(), parts[1].trim());
            }
        }
        return new StandinBlockData(material, states);
    }

    Material material() {
        return material;
    }

    @Override
    public String getAsString() {
        // Only the parsed properties are written back; Paper writes every property of the state,
        // defaults included.
        StringBuilder text = new StringBuilder(material.getKey().toString());
        if (!states.isEmpty()) {
            text.append('[');
            states.forEach((key, value) -> text.append(text.charAt(text.length() - 1) == '[' ? "" : ",")
                    .append(key).append('=').append(value));
            text.append(']');
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandinBlockData that && material == that.material && states.equals(that.states);
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, states);
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
