/*
 * Reads a host list from a URL, parses it with a small built-in JSON reader into nested maps,
 * lists and values, and builds one HostInfo for each entry of the "hosts" array. A missing key, a
 * wrong type or text that ends too early raises a runtime exception, which load wraps in an
 * IOException that names the URL.
 */
package zenratia.net.info;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  A list of public game hosts read from JSON of the form
 *  <code>{"hosts":[{"host":"127.0.0.1","port":4234,"description":"..."}]}</code>.
 */
public class HostList {

    private final List<HostInfo> publicHosts = new ArrayList<>();

    protected HostList() {
    }

    public static HostList load( URL url ) throws IOException {
        // A null URL is reported as an IOException, like the other failures.
        if( url == null ) {
            throw new IOException("No host list resource");
        }
        String text;
        try( InputStream in = url.openStream() ) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        HostList result = new HostList();
        try {
            Map<?, ?> root = (Map<?, ?>)new Json(text).value();
            for( Object o : (List<?>)root.get("hosts") ) {
                Map<?, ?> host = (Map<?, ?>)o;
                Object description = host.get("description");
                // Numbers come from the reader as Double, so a port of 4234 arrives as 4234.0 and
                // intValue turns it back into 4234; a missing description stays null, and any
                // other value is turned into text.
                result.publicHosts.add(new HostInfo((String)host.get("host"),
                                                    ((Number)host.get("port")).intValue(),
                                                    description == null ? null : description.toString()));
            }
        } catch( RuntimeException e ) {
            throw new IOException("Error reading host list:" + url, e);
        }
        return result;
    }

    public List<HostInfo> getPublicHosts() {
        // Returns the list itself, so changes made through it show up in this HostList.
        return publicHosts;
    }

    @Override
    public String toString() {
        return "HostList[" + publicHosts + "]";
    }

    /**
     *  Reads JSON objects, arrays, strings, numbers, true, false and null.
     */
    private static class Json {
        private final String s;
        private int pos;

        Json( String s ) {
            this.s = s;
        }

        /**
         * Skips whitespace and peeks without consuming; running past the end throws
         * StringIndexOutOfBoundsException, which load turns into an IOException.
         */
        private char next() {
            while( Character.isWhitespace(s.charAt(pos)) ) {
                pos++;
            }
            return s.charAt(pos);
        }

        private void expect( char c ) {
            if( next() != c ) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + pos);
            }
            pos++;
        }

        Object value() {
            char c = next();
            if( c == '{' ) {
                Map<String, Object> map = new LinkedHashMap<>();
                // Steps past the opening brace; a closing brace right after it gives an empty map,
                // otherwise key and value pairs are read until no comma follows.
                pos++;
                if( next() == '}' ) {
                    pos++;
                    return map;
                }
                do {
                    String key = string();
                    expect(':');
                    // A repeated key keeps its last value, since put replaces the earlier one.
                    map.put(key, value());
                } while( comma() );
                expect('}');
                return map;
            }
            if( c == '[' ) {
                List<Object> list = new ArrayList<>();
                pos++;
                if( next() == ']' ) {
                    pos++;
                    return list;
                }
                do {
                    list.add(value());
                } while( comma() );
                expect(']');
                return list;
            }
            if( c == '"' ) {
                return string();
            }
            // Anything else is a bare word running up to the next delimiter or the end of the
            // text: true, false, null or a number. For example "4234," yields the word 4234 and
            // the Double 4234.0; an empty or misspelled word makes Double.valueOf throw
            // NumberFormatException.
            int start = pos;
            while( pos < s.length() && "{}[],: \t\r\n\"".indexOf(s.charAt(pos)) < 0 ) {
                pos++;
            }
            String word = s.substring(start, pos);
            switch( word ) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return Double.valueOf(word);
            }
        }

        private boolean comma() {
            if( next() == ',' ) {
                pos++;
                return true;
            }
            return false;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            char c;
            // Reads up to the next unescaped quote and leaves pos just past it.
            while( (c = s.charAt(pos++)) != '"' ) {
                if( c == '\\' ) {
                    c = s.charAt(pos++);
                    switch( c ) {
                        case 'n': c = '\n'; break;
                        case 't': c = '\t'; break;
                        case 'r': c = '\r'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'u':
                            // Takes the next four characters as the hexadecimal code of one char.
                            c = (char)Integer.parseInt(s.substring(pos, pos + 4), 16);
                            pos += 4;
                            break;
                        // Any other escaped character is kept as it is, which covers a quote, a
                        // backslash or a slash.
                        default: break;
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
    }
}
