package app.track3;

import app.GameEngine;

public class Waypoint {
	public long serverId;
	public String name;
	public String note;
	public String code;
	public int level;
	public boolean visible;
	
	public Waypoint (long serverId, String name, String note, String code, int level, boolean visible) {
        this.serverId = serverId;
        this.name = name;
        this.note = note;
        this.code = code;
        this.level = level;
        this.visible = visible;
	}
	
	// 检查当前数据是否有效
	public boolean isValid() {
		// 时间戳为0或名称为空时无效
		if (serverId == 0 || name == null || name.equals("")) {
			return false;
		}
		
		return true;
	}
	
	// 不可用时返回-4，校验码一致返回0，否则返回-2
	public int checkStatus() {
		// Availability is checked first, so -4 is returned even when code matches note.
		if (!GameEngine.getAudioManager().isAvailable()) {
			return -4;
		}
		
		// code must not be null here, or this throws; a null note only gives -2.
		if (code.equals(note)) {
			return 0;
		} else {
			return -2;
		}
	}
}
