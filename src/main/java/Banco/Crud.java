/*
 * Wraps access to the rede table opened through CriaBanco: insert a row, look one up by _id, and
 * update its numero column. Each method opens the database, runs one statement and closes it
 * again. Insert and update report their outcome as a message string rather than a flag.
 */
package Banco;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Crud {

    SQLiteDatabase db;
    CriaBanco banco;

    public Crud(Context ctx){
        banco=new CriaBanco(ctx);
    }

    public String insereRede(int id, int numero){
        long resultado;
        db= banco.getWritableDatabase();
        ContentValues valores=new ContentValues();
        valores.put("_id", id);
        valores.put("numero", numero);

        // insert returns the new row id, or -1 when it fails, which the check below turns into the
        // error message.
        resultado= db.insert("rede",null,valores);
        db.close();
        if(resultado==-1){
            return "Erro ao inserir registro!";
        }else {
            return "Registro inserido com sucesso!";
        }
    }
    public Cursor pesquisaRede(int id){
        String[] campos={"_id","numero"};
        // The int id is concatenated straight into the where clause, so the query matches only the
        // row with that _id.
        String where="_id="+id;
        Cursor cursor;
        db= banco.getReadableDatabase();
        cursor=db.query("rede",campos,where,null,null,null,null,null);

        // Moving to the first row lets callers such as MainActivity.onCreate read columns at once
        // without positioning the cursor themselves.
        if(cursor!=null) {
            cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }
    public String alteraRede(int id, int numero){
        long res;
        db= banco.getWritableDatabase();
        String where="_id="+id;
        ContentValues valores=new ContentValues();
        valores.put("numero",numero);
        res=db.update("rede",valores,where,null);
        db.close();

        if(res==-1){
            return "Erro ao alterar registro!";
        }else{
            return "Registro alterado com sucesso!";
        }
    }
}
