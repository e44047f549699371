/*
 * STAND-IN, not part of the app: the phone's media store for Robolectric, which has none.
 * A ContentProvider for authority "media" that answers MediaStore.Audio queries (as
 * com.belvero.datas.AudioSourceData makes them) from the audio files found under the given
 * folders and the external storage folder, reading titles, artists, albums and lengths from the
 * files' ID3v2 tags. Tests and the start command register it with
 * ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn(folder)).
 */
package com.elsaDex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers MediaStore audio queries by scanning the given folders and external storage for audio
 * files, building one row per file from its tags, giving each path a fixed id when first seen,
 * then filtering, sorting and projecting the rows in memory; delete removes the matching files.
 */
public class MediaStoreStandIn extends ContentProvider {
	static final String[] COLUMNS = { "_id", "_data", "_display_name", "title", "artist", "album", "mime_type", "duration", "_size",
			"date_added", "date_modified", "is_music" };
	static final String[] MIME = { "audio/mpeg", "audio/x-ms-wma", "audio/x-wav", "", "", "", "", "audio/midi", "application/ogg", "",
			"audio/mp4", "", "audio/flac", "audio/amr" };
	static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(<=|>=|!=|<>|=|<|>|\\s+like\\s+)\\s*('(?:[^']|'')*'|\\?|[-\\w.]+)\\s*", Pattern.CASE_INSENSITIVE);

	private final List<File> roots = new ArrayList<File>();
	private final Map<String, Long> ids = new HashMap<String, Long>();

	public MediaStoreStandIn(File... folders) {
		roots.addAll(Arrays.asList(folders));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/audio";
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String[] cols = projection == null ? COLUMNS : projection;
		List<Object[]> rows = rows(uri, selection, args);
		// Sorts only by the first word's column and ignores any further ORDER BY terms, unlike the
		// platform provider, which passes the whole clause to SQLite.
		if (sortOrder != null && !sortOrder.trim().isEmpty()) {
			String[] s = sortOrder.trim().split("\\s+");
			final int c = Arrays.asList(COLUMNS).indexOf(s[0]);
			final boolean desc = s.length > 1 && s[1].equalsIgnoreCase("desc");
			if (c >= 0) Collections.sort(rows, new Comparator<Object[]>() {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				public int compare(Object[] a, Object[] b) { int r = ((Comparable) a[c]).compareTo(b[c]); return desc ? -r : r; }
			});
		}
		MatrixCursor cursor = new MatrixCursor(cols);
		for (Object[] row : rows) {
			Object[] out = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				int c = Arrays.asList(COLUMNS).indexOf(cols[i]);
				out[i] = c >= 0 ? row[c] : null;
			}
			cursor.addRow(out);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String path = values == null ? null : values.getAsString("_data");
		if (path == null || !new File(path).isFile()) return null;
		File parent = new File(path).getParentFile();
		synchronized (this) {
			if (!roots.contains(parent)) roots.add(parent);
		}
		return ContentUris.withAppendedId(uri, id(new File(path)));
	}

	/** Removes the matching entries together with their files, as the platform's media store does. */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		int n = 0;
		for (Object[] row : rows(uri, selection, args)) if (new File((String) row[1]).delete()) n++;
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	private List<Object[]> rows(Uri uri, String selection, String[] args) {
		List<File> all = new ArrayList<File>(roots);
		try {
			all.add(Environment.getExternalStorageDirectory());
		} catch (RuntimeException e) {
			// no external storage outside Robolectric
		}
		List<File> files = new ArrayList<File>();
		for (File r : all) collect(r, files, 0);
		long only = -1;
		try {
			only = ContentUris.parseId(uri);
		} catch (RuntimeException e) {
			// a table uri, not one entry
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		List<String> seen = new ArrayList<String>();
		for (File f : files) {
			String path = f.getAbsolutePath();
			if (seen.contains(path)) continue;
			seen.add(path);
			String[] tag = DeviceStandIn.readTag(f);
			String name = f.getName();
			Object[] row = { id(f), path, name, tag[0] != null ? tag[0] : name.replaceAll("\\.[^.]*$", ""), tag[1] != null ? tag[1] : "<unknown>",
					tag[2] != null ? tag[2] : f.getParentFile().getName(), MIME[DeviceStandIn.format(name)], Long.parseLong(tag[3]), f.length(),
					f.lastModified() / 1000, f.lastModified() / 1000, 1 };
			if ((only < 0 || (Long) row[0] == only) && matches(row, selection, args)) rows.add(row);
		}
		return rows;
	}

	private void collect(File f, List<File> out, int depth) {
		File[] list = f.listFiles();
		if (list == null || depth > 8) return;
		Arrays.sort(list);
		for (File c : list) {
			if (c.isDirectory()) collect(c, out, depth + 1);
			else if (DeviceStandIn.format(c.getName()) >= 0 && !MIME[DeviceStandIn.format(c.getName())].isEmpty()) out.add(c);
		}
	}

	private synchronized long id(File f) {
		String p = f.getAbsolutePath();
		if (!ids.containsKey(p)) ids.put(p, (long) ids.size() + 1);
		return ids.get(p);
	}

	/** Selections joined by AND: column, comparison (=, !=, <>, <, >, <=, >=, LIKE), then ?, a quoted text or a number. */
	static boolean matches(Object[] row, String selection, String[] args) {
		// Anything beyond AND-joined simple comparisons, such as OR or parentheses, throws here,
		// while the platform provider accepts any SQLite WHERE clause.
		if (selection == null || selection.trim().isEmpty()) return true;
		int arg = 0;
		for (String term : selection.split("(?i)\\s+and\\s+")) {
			Matcher m = TERM.matcher(term);
			if (!m.matches()) throw new IllegalArgumentException("stand-in media store cannot read: " + term);
			int c = Arrays.asList(COLUMNS).indexOf(m.group(1).toLowerCase(Locale.ROOT));
			String v = m.group(3).equals("?") ? args[arg++] : m.group(3).startsWith("'") ? m.group(3).substring(1, m.group(3).length() - 1).replace("''", "'") : m.group(3);
			if (c < 0) return false;
			Object have = row[c];
			String op = m.group(2).trim().toLowerCase(Locale.ROOT);
			int cmp;
			if (have instanceof Number && v.matches("-?\\d+")) cmp = Long.compare(((Number) have).longValue(), Long.parseLong(v));
			else cmp = String.valueOf(have).compareTo(v);
			StringBuilder like = new StringBuilder();
			for (char ch : v.toLowerCase(Locale.ROOT).toCharArray()) like.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
			boolean ok = op.equals("like") ? String.valueOf(have).toLowerCase(Locale.ROOT).matches(like.toString())
					: op.equals("=") ? cmp == 0 : op.equals("!=") || op.equals("<>") ? cmp != 0 : op.equals("<") ? cmp < 0 : op.equals(">") ? cmp > 0
					: op.equals("<=") ? cmp <= 0 : cmp >= 0;
			if (!ok) return false;
		}
		return true;
	}
}
