// Stand-in for the Paper server (a host program) written so ZendaLor can run here: what plugin.yml says.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A plug-in's plugin.yml: name, version, authors, main class and declared permissions.
 *
 * @param permissions each declared node with its default and children, in file order
 */
public record PluginDescription(String name, String version, String main, List<String> authors,
                                String description, List<String> softDepend,
                                Map<String, PermissionDeclaration> permissions) {

    /** Who holds a declared node by default. */
    public enum Default {
        TRUE, FALSE, OP, NOT_OP;

        public boolean holds(boolean op) {
            return switch (this) {
                case TRUE -> true;
                case FALSE -> false;
                case OP -> op;
                case NOT_OP -> !op;
            };
        }

        static Default parse(Object raw, Default otherwise) {
            if (raw == null) {
                return otherwise;
            }
            // Accepts fewer spellings than Bukkit's PermissionDefault.getByName. That method also
            // removes spaces and underscores and takes isoperator, isadmin, notoperator, !admin
            // and notadmin. Here "not_op" or "isadmin" throws.
            return switch (String.valueOf(raw).trim().toLowerCase(java.util.Locale.ROOT)) {
                case "true" -> TRUE;
                case "false" -> FALSE;
                case "op", "isop", "operator", "admin" -> OP;
                case "not op", "notop", "!op", "not operator", "!operator" -> NOT_OP;
                default -> throw new IllegalArgumentException("Unknown permission default: " + raw);
            };
        }
    }

    /** A declared node: its default and its children (child node to the value it gets). */
    public record PermissionDeclaration(String node, Default byDefault, Map<String, Boolean> children) {
    }

    /** Reads plugin.yml from a plug-in jar. */
    public static PluginDescription fromJar(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) {
                throw new IOException(jar + " holds no plugin.yml");
            }
            try (InputStream in = file.getInputStream(entry)) {
                return read(in);
            }
        }
    }

    /** Reads plugin.yml from the class loader (the plug-in's classes on the test class path). */
    public static PluginDescription fromClassPath(ClassLoader loader) throws IOException {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml on the class path");
            }
            return read(in);
        }
    }

    public static PluginDescription read(InputStream in) {
        Map<?, ?> root;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (IOException e) {
            throw new IllegalArgumentException("plugin.yml could not be read", e);
        }
        Objects.requireNonNull(root, "plugin.yml is empty");
        String name = required(root, "name");
        List<String> authors = new ArrayList<>();
        if (root.get("author") != null) {
            authors.add(String.valueOf(root.get("author")));
        }
        authors.addAll(strings(root.get("authors")));
        Default permissionDefault = Default.parse(root.get("default-permission"), Default.OP);
        Map<String, PermissionDeclaration> permissions = new LinkedHashMap<>();
        if (root.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, body) -> {
                Map<?, ?> fields = body instanceof Map<?, ?> map ? map : Map.of();
                permissions.put(String.valueOf(node), new PermissionDeclaration(String.valueOf(node),
                        Default.parse(fields.get("default"), permissionDefault), children(fields.get("children"))));
            });
        }
        // A missing version becomes the text "null" here, while Bukkit rejects a plugin.yml
        // without a version.
        return new PluginDescription(name, String.valueOf(root.get("version")), required(root, "main"),
                List.copyOf(authors), root.get("description") == null ? "" : String.valueOf(root.get("description")),
                strings(root.get("softdepend")), permissions);
    }

    private static String required(Map<?, ?> root, String key) {
        Object value = root.get(key);
        if (value == null) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return String.valueOf(value);
    }

    private static List<String> strings(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw instanceof List<?> list) {
            list.forEach(item -> out.add(String.valueOf(item)));
        } else if (raw != null) {
            out.add(String.valueOf(raw));
        }
        return out;
    }

    private static Map<String, Boolean> children(Object raw) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?> map) {
            // A child value is read with Boolean.parseBoolean, so any value that is not "true",
            // such as "yes", silently becomes false. Bukkit rejects a value that is not a boolean.
            map.forEach((node, value) -> out.put(String.valueOf(node), Boolean.parseBoolean(String.valueOf(value))));
        } else if (raw instanceof List<?> list) {
            list.forEach(node -> out.put(String.valueOf(node), true));
        }
        return out;
    }
}
