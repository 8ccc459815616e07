package app.chat;

public class GroupMember {
    String rank;
    public int id;
    public String name;
    String description;
    String note;
    
    public GroupMember() {
        // rank starts as "0", never null.
        this.rank = "0";
    }
}
