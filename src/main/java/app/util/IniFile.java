/*
 * Keeps named sections of string key-value pairs in memory, parsed from INI-style text and written
 * back in the same form. A constructor reads the text from a classpath resource or a file and
 * passes it to parse, which adds to any sections already present. Getters fall back to a default,
 * and putString creates a section on first use. toString and the save methods write each section
 * as a [name] line followed by key=value lines ending in CRLF, in Hashtable order, without comment
 * lines.
 */
package app.util;

import app.GameEngine;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

public class IniFile {
	public String basePath = null;
	Hashtable<String, Hashtable> sections;

	public IniFile(){
		sections = new Hashtable<String, Hashtable>();
	}
	public IniFile(String resfname){
		this(resfname, true);
	}
	public IniFile(String fullPathName, boolean inRes){
		sections = new Hashtable<String, Hashtable>();
		try {
			// basePath keeps the text up to and including the last '/', or is empty when there is
			// none.
			basePath = fullPathName.substring(0, fullPathName.lastIndexOf('/')+1);
			String txt;
			if(inRes==true){
				// The resource is decoded as UTF-8. A failure while loading is caught and logged,
				// leaving the table empty.
				InputStream is = this.getClass().getResourceAsStream(fullPathName);
				byte[] b0=FileUtil.readBytes(is);
				is.close();
				txt = new String(b0, "UTF-8");
			}else{
				txt = FileUtil.readTextFile(fullPathName);
			}
			parse(txt);
		} catch (Exception e) {
			GameEngine.logTrace("init IniFile "+fullPathName+" end");
		}
		
		
	}		
	
	public void putInt(String secName, String key, int value){
		putString(secName,key, String.valueOf(value));
	}
	public void putString(String secName, String key, String value){
		Hashtable sec = sections.get(secName);
		if(sec==null){
			sec = new Hashtable();
			sections.put(secName, sec);
		}
		sec.put(key, value);
	}
	
	/**
	 * The given table itself is stored, so the caller's later changes show up here.
	 */
	public void putSection(String secName, Hashtable sec){
		sections.put(secName, sec);		
	} 
public void clear(){
	if(this.sections!=null)
		sections.clear();
	// After clear, the other methods act on an empty table.
	sections=new Hashtable<String, Hashtable>();
}
	public void removeSection(String secName){
		sections.remove(secName);
	}
	public int getNumber(String secName, String key, int defValue){
		int n = defValue;
		try {
			Hashtable sec = sections.get(secName);
			if(sec!=null)
				n = (int)Long.decode((String)sec.get(key)).longValue();
		}catch(Exception e){
            GameEngine.logException(e);
        }
		return n;
	}
	public String getString(String secName, String key, String defValue){
		Hashtable sec = sections.get(secName);
		String out = defValue;
		if(sec!=null && sec.containsKey(key)) out = (String)sec.get(key); 
		return out; 	 	
	}
	public int getInt(String secName, String key, int defValue){
		String sv = getString(secName, key, null);
		if(sv==null) return defValue;
		// Unlike getNumber, only decimal text is read, and bad text throws NumberFormatException
		// to the caller.
		return Integer.parseInt(sv);
	}
	public Hashtable getSection(String secName){
		return sections.get(secName);
	}
	
	public TreeSet<String> sectionNames(){
		Set<String> keys = sections.keySet();
		TreeSet<String> tree = new TreeSet<String>();		
		tree.addAll(keys);
		return tree;
	}
	public boolean hasSection(String name){
		return sections.containsKey(name);
	}
	public boolean hasSections(){
		return (sections.size()>0);
	}
	public void parse(String data){
		// Every value ends only at '\n', so the added newline makes sure the last value is stored
		// inside the loop.
		if(!data.endsWith("\n")) data = data+"\n";
		int len = data.length();
		char ch;
		int mode=0;
		String secName = "";
		String key = "";		
		String value = "";
		StringBuffer sb =new StringBuffer();
		for(int i=0;i<len;i++){
			ch = data.charAt(i);
			// Mode 1 collects a section name up to ']', mode 2 a key up to '=', mode 4 a value up
			// to the line end, and mode 8 skips a comment line.
			if(mode==1){
				if(ch==']'){
					secName = sb.toString().trim();
					sb.setLength(0);
					mode=0;					
				}else{
					sb.append(ch);
				}
				continue;
			}else if(mode==2){
				// A key runs to the next '=' even across line breaks, so a line without '=' joins
				// the next key.
				if(ch=='='){					
					key = sb.toString().trim();
					sb.setLength(0);
					mode = 4;
				}else{
					sb.append(ch);
				}
				continue;
			}else if(mode==4){
				if(ch=='\n'){
					value = sb.toString().trim();
					sb.setLength(0);					
					mode=0;
					Hashtable sec;
					// Keys seen before any header go under an empty section name, and a repeated
					// key keeps its last value.
					if(!sections.containsKey(secName)){
						sec = new Hashtable();
						sections.put(secName, sec);
					}else{
						sec = sections.get(secName);						
					}
					sec.put(key, value);
				}else{
					sb.append(ch);
				}
				continue;
			} else if(mode == 8){
				if(ch=='\n'){
					mode=0;
				}
				continue;
			}
				
			// Blank space between items is skipped, and '#' or ';' where a key would start
			// comments out the rest of the line.
			switch(ch){
			case'\t':
			case ' ':
			case '\r':
			case '\n':
				continue;
			case '[':
				mode = 1;
				continue;
			case '#':
			case ';':
				mode=8;
				continue;			
			}
			mode=2;
			sb.append(ch);			
			
		}
		if(mode==4){
			
			value = sb.toString().trim();
			if(value.length()>0){
				sb.setLength(0);					

				Hashtable sec;
				if(!sections.containsKey(secName)){
					sec = new Hashtable();
					sections.put(secName, sec);
				}else{
					sec = sections.get(secName);						
				}
				sec.put(key, value);
			}
		}
		
	}
	public void save(String fullPathName){
		String txt = this.toString();
		FileUtil.saveFile(fullPathName, txt);
	}
	public void saveAsText(String fullPathName){
		String txt = this.toString();
		FileUtil.saveTextFile(fullPathName, txt, false);
	}
	
	@Override
	public String toString(){
		Set<String> skeys = sections.keySet();
		String secName, key, data;		
		StringBuffer sb=new StringBuffer();
		for(String sectionName:skeys){
			secName = sectionName;
			sb.append("["+secName+"]\r\n");
			Hashtable sec = sections.get(secName);
			Set<String> keys = (Set<String>)sec.keySet();			
			for(String keyName:keys){
				key = keyName; 
				data = (String)sec.get(key);
				sb.append(key);sb.append("=");sb.append(data);sb.append("\r\n");
			}
		}
		
		return sb.toString();
	}
		

	public String getValue(String secName, String key, String defValue){
		return getString(secName, key, defValue);
	}

	public void close(){
		clear();
	}
}
