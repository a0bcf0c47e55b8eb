/*
 * Stand-in for the jtpl template engine (net.sf.jtpl), which no registry serves.
 * Only the members that the app calls. Blocks are marked <!-- BEGIN: name --> ... <!-- END: name -->
 * and named by their path ("page.categories"); variables are written {name}.
 */
package net.sf.jtpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

	private static final Pattern MARK = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w-]+)\\s*-->");
	private static final Pattern SLOT = Pattern.compile("\\{(\\w+)\\}|\u0001([\\w.-]+)\u0001");

	/** Text of each block, its sub-blocks replaced by \u0001path\u0001. */
	private final Map<String, StringBuilder> blocks = new LinkedHashMap<String, StringBuilder>();
	private final Map<String, StringBuilder> parsed = new HashMap<String, StringBuilder>();
	private final List<String> topBlocks = new ArrayList<String>();
	private final Map<String, String> vars = new HashMap<String, String>();

	public Template(String content) {
		List<String> open = new ArrayList<String>();
		Matcher m = MARK.matcher(content);
		int last = 0;
		while (m.find()) {
			if (!open.isEmpty()) {
				blocks.get(open.get(open.size() - 1)).append(content, last, m.start());
			}
			if (m.group(1).equals("BEGIN")) {
				String path = open.isEmpty() ? m.group(2) : open.get(open.size() - 1) + "." + m.group(2);
				if (open.isEmpty()) {
					topBlocks.add(path);
				} else {
					blocks.get(open.get(open.size() - 1)).append('\u0001').append(path).append('\u0001');
				}
				blocks.put(path, new StringBuilder());
				open.add(path);
			} else if (!open.isEmpty()) {
				open.remove(open.size() - 1);
			}
			last = m.end();
		}
	}

	public void assign(String name, String value) {
		vars.put(name, value);
	}

	/** Appends one rendering of the block; the output of its sub-blocks goes into it and starts anew. */
	public void parse(String path) {
		StringBuilder block = blocks.get(path);
		if (block == null) {
			throw new IllegalArgumentException("Unknown block: " + path);
		}
		StringBuffer out = new StringBuffer();
		Matcher m = SLOT.matcher(block);
		while (m.find()) {
			String value;
			if (m.group(1) != null) {
				value = vars.get(m.group(1));
			} else {
				StringBuilder sub = parsed.remove(m.group(2));
				value = sub == null ? null : sub.toString();
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(out);
		if (!parsed.containsKey(path)) {
			parsed.put(path, new StringBuilder());
		}
		parsed.get(path).append(out);
	}

	public String out() {
		StringBuilder out = new StringBuilder();
		for (String path : topBlocks) {
			if (parsed.containsKey(path)) {
				out.append(parsed.get(path));
			}
		}
		return out.toString();
	}
}
