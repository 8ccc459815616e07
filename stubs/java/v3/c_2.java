// Stand-in for Google Play services' OnFailureListener (obfuscated name v3.c_2).
package v3;

public interface c_2 {
    void a(Exception e);
}
