/*
 * Serializable value holding a schedule entry's id, start time, name and enabled flag, with a
 * hand-built JSON form that also serves as toString.
 */
package schedule;

import java.io.Serializable;

public class ScheduleItem implements Serializable
{
    private String startTime = "";
    private String name = "";
    private int enabled = 0;
    private int id = 0;

    public ScheduleItem(){}

    public ScheduleItem(int id, String startTime, String name, int enabled){
        this.id = id;
        this.startTime = startTime;
        this.name = name;
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getEnabled(){ return enabled; }

    public void setEnabled(int enabled) { this.enabled = enabled; }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * id is written as a quoted string, while the flag goes under the key "enable" as a bare
     * number. id 3 with enabled 1 gives "id":"3" and "enable":1.
     */
    public String toJson(){
        return "{" +
                "\"id\":\"" + id + "\"," +
                "\"startTime\":\"" + startTime + "\"," +
                "\"name\":\"" + escapeJson(name) + "\"," +
                "\"enable\":" + enabled +
                "}";
    }

    private static String escapeJson(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
