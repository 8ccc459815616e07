/*
 * Character trie that maps inserted words to data and splits text into known words. segment scans
 * left to right, keeps the longest word that ends on a marked node, skips characters that start no
 * word, and treats spaces and periods as breaks.
 */
package app.util;

import java.util.Vector;

public class PrefixTrie {
    TreeNode root = new TreeNode();

    /**
     * Each child key is a one-character String, and the node for the last character is marked
     * expanded and holds the word and its data. Inserting the same word again overwrites the data,
     * and an empty word stores nothing.
     */
    public void insert(String word, Object data) {
        TreeNode node = new TreeNode();
        node.expanded = true;
        node.key = word;
        node.value = data;
        TreeNode cursor = root;
        int i = 0;
        while (i < word.length()) {
            String letter = String.valueOf(word.charAt(i));
            if (cursor.children.containsKey(letter)) {
                cursor = cursor.children.get(letter);
                if (i == word.length() - 1) {
                    cursor.expanded = true;
                    cursor.key = word;
                    cursor.value = data;
                }
            } else {
                node = new TreeNode();
                if (i == word.length() - 1) {
                    node.expanded = true;
                    node.key = word;
                    node.value = data;
                }
                cursor.children.put(String.valueOf(letter), node);
                cursor = node;
            }
            i++;
        }
    }

    public Vector<String> segment(String key) {
        Vector<String> result = new Vector<>();
        // Child keys are single characters, so this shortcut fires only for a one-character key
        // that begins some inserted word, even if that letter alone is not a word.
        if (root.children.containsKey(key)) {
            result.add(key);
            return result;
        } else {
            TreeNode cursor = root;
            boolean unmatched = false;
            int nextIndex = 0;
            int lastIndex = 0;
            for (int i = 0; i < key.length(); i++) {
                String letter = String.valueOf(key.charAt(i));
                // Spaces and periods always end a match, even if they were inserted as letters.
                if (letter.equals(" ") || letter.equals(".") || !cursor.children.containsKey(letter)) {
                    unmatched = true;
                } else {
                    unmatched = false;
                    cursor = cursor.children.get(letter);
                    if (cursor.expanded) {
                        lastIndex = i + 1;
                    }
                }
                // Forcing a flush at the last character makes a match that runs to the end of the
                // key get added.
                if (i == key.length() - 1) {
                    unmatched = true;
                }
                if (unmatched) {
                    if (lastIndex > nextIndex) {
                        result.add(key.substring(nextIndex, lastIndex));
                        // With words "ab", "abc" and "d", the key "abcxd" adds "abc" here, and the
                        // ++ resumes the scan at the 'x' right after it.
                        i = lastIndex - 1;
                        nextIndex = lastIndex;
                    } else {
                        letter = String.valueOf(key.charAt(nextIndex));
                        // No word was found from nextIndex, so the scan restarts one character
                        // later; in the example above, 'x' is skipped and "d" is then added.
                        i = nextIndex;
                        nextIndex++;
                    }

                    cursor = root;
                    lastIndex = nextIndex;
                }
            }
            return result;
        }
    }
}
