package melvavo.panels;

/**
 * Eine Ansicht, die native Ressourcen hält und beim Entfernen freigegeben werden muss.
 */
public interface DisposableView {

    void disposeView();
}
