/*
 * Receives player events as a type code, URL, screen and extra values.
 */
package fm.jiecao.jcvideoplayer_lib;

public interface JCUserAction {

    void onEvent(int type, String url,int screen,Object... objects);
}
