package app.chat;

public class GroupMember {
    String face;
    public int id;
    public String name;
    String phoneNum;
    String accessTime;
    
    public GroupMember() {
        // face starts as "0", never null.
        this.face = "0";
    }
}
