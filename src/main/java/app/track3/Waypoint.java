package app.track3;

import app.GameEngine;

public class Waypoint {
	public long serverId;
	public String name;
	public String localMd5;
	public String serverMd5;
	public int size;
	public boolean shared;
	
	public Waypoint (long serverId, String name, String localMd5, String serverMd5, int size, boolean shared) {
        this.serverId = serverId;
        this.name = name;
        this.localMd5 = localMd5;
        this.serverMd5 = serverMd5;
        this.size = size;
        this.shared = shared;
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
		// Availability is checked first, so -4 is returned even when serverMd5 matches localMd5.
		if (!GameEngine.getAudioManager().isAvailable()) {
			return -4;
		}
		
		// serverMd5 must not be null here, or this throws; a null localMd5 only gives -2.
		if (serverMd5.equals(localMd5)) {
			return 0;
		} else {
			return -2;
		}
	}
}
