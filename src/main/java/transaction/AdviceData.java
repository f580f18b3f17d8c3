package transaction;

public class AdviceData implements java.io.Serializable {
}
