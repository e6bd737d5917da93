// Stand-in for the Paper server (a host program) written so ZendaLor can run here: who holds which permission.
package standin.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.server.PluginDescription.PermissionDeclaration;

/**
 * The permissions every loaded plug-in declared. A holder's set is worked out from the declared
 * defaults, then from explicit grants, which override; a node set also sets its children (a child
 * gets its mapped value, inverted when the parent is false). A node nobody declared is held by ops.
 */
public final class PermissionTable {

    private final Map<String, PermissionDeclaration> declared = new ConcurrentHashMap<>();

    public void declare(PluginDescription plugin) {
        plugin.permissions().forEach((node, declaration) -> declared.put(key(node), declaration));
    }

    public boolean isDeclared(String node) {
        return declared.containsKey(key(node));
    }

    public boolean has(String node, boolean op, Map<String, Boolean> grants) {
        Boolean value = effective(op, grants).get(key(node));
        if (value != null) {
            return value;
        }
        PermissionDeclaration declaration = declared.get(key(node));
        return declaration == null ? op : declaration.byDefault().holds(op);
    }

    /** Every node the holder has a value for, declared defaults first, grants over them. */
    public Map<String, Boolean> effective(boolean op, Map<String, Boolean> grants) {
        Map<String, Boolean> values = new HashMap<>();
        declared.values().stream()
                .filter(declaration -> declaration.byDefault().holds(op))
                .forEach(declaration -> set(values, declaration.node(), true, new HashSet<>()));
        grants.forEach((node, value) -> set(values, node, value, new HashSet<>()));
        return values;
    }

    private void set(Map<String, Boolean> values, String node, boolean value, Set<String> seen) {
        String key = key(node);
        if (!seen.add(key)) {
            return;
        }
        values.put(key, value);
        PermissionDeclaration declaration = declared.get(key);
        if (declaration != null) {
            declaration.children().forEach((child, mapped) -> set(values, child, value == mapped, seen));
        }
    }

    private static String key(String node) {
        return node.toLowerCase(Locale.ROOT);
    }
}
