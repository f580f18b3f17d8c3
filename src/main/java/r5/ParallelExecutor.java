package r5;

public class ParallelExecutor implements java.io.Serializable {
}
