/*
 * Creates the SQLite file banco.db with a single table, rede, holding an integer _id key and an
 * integer numero. On a version change it drops that table and recreates it empty, so any stored
 * number is lost.
 */
package Banco;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CriaBanco extends SQLiteOpenHelper {

    private static final String NOME_BANCO = "banco.db";
    private static final int VERSAO = 1;

    public CriaBanco(Context ctx){
        super(ctx, NOME_BANCO, null, VERSAO);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE rede (_id INTEGER PRIMARY KEY, numero INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versaoAntiga, int versaoNova){
        db.execSQL("DROP TABLE IF EXISTS rede");
        onCreate(db);
    }
}
