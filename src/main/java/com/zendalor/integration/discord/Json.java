package com.zendalor.integration.discord;

/**
 * The escaping the Discord webhook payload needs, and nothing more.
 *
 * The notices embed names players chose, so every string crossing into a
 * webhook post is untrusted text. Escaping it here, once, is what stops a
 * crafted name or case reason closing the JSON string early.
 */
final class Json {
   /**
    * Indexed by character code 0 to 31, with one entry for every control character.
    */
   private static final String[] SHORT_ESCAPES = shortEscapes();

   static String quote(String text) {
      StringBuilder out = new StringBuilder(text.length() + 2);
      out.append('"');
      escapeInto(out, text);
      return out.append('"').toString();
   }

   private static void escapeInto(StringBuilder out, String text) {
      for (int index = 0; index < text.length(); index++) {
         char character = text.charAt(index);
         // Only control characters, the quote and the backslash are escaped. Everything else,
         // including non-ASCII text, is written as is.
         if (character < SHORT_ESCAPES.length) {
            out.append(SHORT_ESCAPES[character]);
         } else if (character == '"' || character == '\\') {
            out.append('\\').append(character);
         } else {
            out.append(character);
         }
      }
   }

   /**
    * Control characters have no literal form in a JSON string and are escaped
    * rather than passed through; the common ones get their short forms.
    */
   private static String[] shortEscapes() {
      String[] table = new String[32];
      for (int code = 0; code < table.length; code++) {
         table[code] = String.format("\\u%04x", code);
      }

      table[0x08] = "\\b";
      table[0x0C] = "\\f";
      table[0x0A] = "\\n";
      table[0x0D] = "\\r";
      table[0x09] = "\\t";
      return table;
   }
}
