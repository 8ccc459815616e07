// Stand-in for Google Play services' OnSuccessListener (obfuscated name v3.d_2).
package v3;

public interface d_2<T> {
    void a(T result);
}
