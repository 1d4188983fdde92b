package com.lanvadex.breeze.aicc;

import com.lanvadex.airspeed.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * AiccData provides utility methods for wrapping AICC data.
 */
public class AiccData {
	
	private static final Logger logger = Logger.getLogger(AiccData.class);
	
	private int m_rowCount;
	private Map m_data = new HashMap();
	
	/**
	 * constructor to create an AiccData instance to access data in csv format.
	 * @param data the csv data to parse
	 * @throws Exception
	 */
	public AiccData(String data) throws Exception {
		List<List<String>> rows = parse(data);
		Iterator<List<String>> rowIterator = rows.iterator();
		List[] fieldData;
		if (rowIterator.hasNext()) {
			List<String> fieldsList = rowIterator.next();
			Iterator<String> fieldIterator = fieldsList.iterator();
			fieldData = new List[fieldsList.size()];
			for (int i = 0; i < fieldData.length; i++) {
				fieldData[i] = new ArrayList(rows.size() - 1);
				m_data.put(fieldIterator.next().toLowerCase().trim(), fieldData[i]);
			}
		} else {
			// no data
			fieldData = new List[0];
		}
		m_rowCount = 0;
		while (rowIterator.hasNext()) {
			m_rowCount++;

			List<String> rowData = rowIterator.next();
			Iterator<String> dataIterator = rowData.iterator();
			int i;
			for (i = 0; i < fieldData.length; i++) {
				if (!dataIterator.hasNext()) {
					throw new Exception("Missing AICC data on row " + String.valueOf(m_rowCount));
				}
				fieldData[i].add(dataIterator.next());
			}
			if (dataIterator.hasNext()) {
				throw new Exception("Too much AICC data on row " + String.valueOf(m_rowCount));
			}
		}
	}
	
	public int rows() {
		return m_rowCount;
	}
	
	public String getData(int row, String field) {
		List fieldData = (List)m_data.get(field.toLowerCase());
		return (fieldData == null) ? null : ((String)fieldData.get(row)).trim();
	}

	public String toString() {
		String[][] data = new String[m_rowCount + 1][m_data.size()];
		Iterator iter = m_data.entrySet().iterator();
		for (int column = 0; column < m_data.size(); column++) {
			Map.Entry entry = (Map.Entry) iter.next();
			data[0][column] = (String) entry.getKey();
			Iterator columnDataIterator = ((List) entry.getValue()).iterator();
			for (int row = 1; row <= m_rowCount; row++) {
				data[row][column] = (String) columnDataIterator.next();
			}
		}
		return toCSV(data);
	}

	////// parser
	
	/**
	 * Parses a block of CSV data into a list of rows, each a list of fields.
	 * Empty lines are skipped.
	 * 
	 *@param data  A string of CSV data encoded according to the module
	 *design.
	 *@return     A list of rows representing the parsed data.
	 *@see toCSV
	 */
	public static List<List<String>> parse(String data) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		boolean inQuotes = false;
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (c == '\n' && !inQuotes) {
				String str = buff.toString().trim();
				if (!row.isEmpty() || str.length() > 0) {
					row.add(str);
				}
				if (!row.isEmpty()) {
					rows.add(row);
					row = new ArrayList<String>();
				}
				buff = new StringBuilder();
			} else if (c == '\\') {
				i++;
				if (i < data.length()) {
					buff.append(data.charAt(i));
				}
			} else if (c == ',' && !inQuotes) {
				String str = buff.toString();
				row.add(str);
				buff = new StringBuilder();
			} else if (c == '"') {
				if (inQuotes) {
					inQuotes = false;
				} else {
					inQuotes = true;
				}
			} else {
				buff.append(c);
			}
		}
		String s = buff.toString().trim();
		if (!row.isEmpty() || s.length() > 0) {
			row.add(s);
		}
		if (!row.isEmpty()) {
			rows.add(row);
		}
		
		return rows;
	}
	
	/**
	 * Encodes an array of data into CSV.
	 * 
	 *@param data  A cross array filed with the data to encode.
	 *@return      A CSV encoded string conforming to the module design.
	 *@see parse
	 */
	public static String toCSV(String[][] data) {
		StringBuilder output = new StringBuilder();
		for (int row = 0; row < data.length; row++) {
			if (row != 0) {
				output.append('\n');
			}
			for (int column = 0; column < data[row].length; column++) {
				if (column != 0) {
					output.append(',');
				}
				output.append(escape(data[row][column]));
			}
		}
		return output.toString();
	}

	public static String escape(String datum) {
		if (datum == null) {
			return "\"\"";
		}
		return "\"" + 
			TextUtil.replace(
				TextUtil.replace(datum, "\\", "\\\\"),
			"\"", 
			"\\\"") +
			"\"";
	}
}
