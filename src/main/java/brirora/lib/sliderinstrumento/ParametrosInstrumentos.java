package brirora.lib.sliderinstrumento;

import java.io.Serializable;

/** Settings of the instrument picker, handed to {@link SelectorInstrumento}. */
public class ParametrosInstrumentos implements Serializable {

    String clavePack = "pack_selector";
    float factorSeparacion = 1f;
    int idImagenOscurecer;
    float factorAnchuraHalo = 1f;
    int idImagenAd;
    int idImagenFoco;
    int idImagenVIP;
    boolean vip;
    String tituloSuperior;
    String claveDialogoPersonalizada;

    /** Prefix of the keys where the picker keeps the instruments unlocked with an ad. */
    public void setClavePack(String clavePack) {
        this.clavePack = clavePack;
    }

    /** Space between cards: 1 = touching, 1.1 = a gap of a tenth of a card. */
    public void setFactorSeparacion(float factorSeparacion) {
        this.factorSeparacion = factorSeparacion;
    }

    /** Image laid over locked cards. */
    public void setIdImagenOscurecer(int idImagenOscurecer) {
        this.idImagenOscurecer = idImagenOscurecer;
    }

    /** Width of the spotlight behind the current card, relative to the card. */
    public void setFactorAnchuraHalo(float factorAnchuraHalo) {
        this.factorAnchuraHalo = factorAnchuraHalo;
    }

    /** Badge of cards that a rewarded ad unlocks. */
    public void setIdImagenAd(int idImagenAd) {
        this.idImagenAd = idImagenAd;
    }

    /** Spotlight behind the current instrument. */
    public void setIdImagenFoco(int idImagenFoco) {
        this.idImagenFoco = idImagenFoco;
    }

    /** Badge of locked cards that leads to the VIP offer. */
    public void setIdImagenVIP(int idImagenVIP) {
        this.idImagenVIP = idImagenVIP;
    }

    /** Premium user: nothing is locked. */
    public void setVip(boolean vip) {
        this.vip = vip;
    }

    /** Ad unit of the unlock video: the picker plays the ad library's own rewarded ad, so it is not kept. */
    public void setCodigoBloqueRewarded(String codigoBloqueRewarded) {
    }

    public void setTituloSuperior(String tituloSuperior) {
        this.tituloSuperior = tituloSuperior;
    }

    /** Result extra that asks the caller to open the consent dialog. */
    public void setClaveDialogoPersonalizada(String claveDialogoPersonalizada) {
        this.claveDialogoPersonalizada = claveDialogoPersonalizada;
    }
}
