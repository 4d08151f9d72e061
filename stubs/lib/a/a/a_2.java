/*
 * Stands in for the permission library's request interface, which no registry serves: a
 * replacement written for this project from the permission helpers' calls. a() proceeds with the
 * pending request; b() cancels it.
 */
package a.a;

public interface a_2 {

    void a();

    void b();
}
