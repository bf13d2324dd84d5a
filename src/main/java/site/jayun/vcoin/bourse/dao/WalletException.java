package site.jayun.vcoin.bourse.dao;

/*
 * 钱包异常
 */
public class WalletException extends Exception {
}
