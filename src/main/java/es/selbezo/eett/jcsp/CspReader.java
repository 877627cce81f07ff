/*
 * Loads a statistical table for a cell-suppression problem from a text file into the shared
 * CspData singleton, then optionally shrinks it by merging duplicate cells and dropping duplicate
 * equations. readData fills the per-cell arrays (1-based) and the equation structures: a dense
 * coefficient matrix m plus sparse position and coefficient lists, where row slot 0 holds the term
 * count. The equations are either generated from the table's dimensions (2 to 4) or read from the
 * file. cleanMatrix runs the two cleaning passes in a fixed order, and each pass rebuilds every
 * CspData array it touches.
 */
package es.selbezo.eett.jcsp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Singleton reader whose methods all read and write the fields of one shared CspData object, so
 * results are seen through CspData rather than through return values.
 */
public class CspReader {

    /**
     * Fetched once, when the single instance is built, so every call works on the same CspData.
     */
    private CspData cspData = CspData.getInstance();

    private static CspReader instance = null;
    
	/**
	 * Lazily creates the only instance on first call and returns it afterwards.
	 */
	public static CspReader getInstance() {
		if (instance == null)
			instance = new CspReader();
        return instance;
	}

    private CspReader() {
    }

    /**
     * Parses dataFile and returns the number of cells, or -1 on an unsupported dimension count or
     * a malformed explicit-format file. Each call replaces the CspData arrays it allocates. The
     * reader is never closed here.
     */
    public int readData(File dataFile) throws IOException {
        // sumPrimaries is summed with += below, so it must start at zero on every call.
        cspData.nzeros = 0;
        cspData.sumPrimaries = 0;

        FileReader FRdata = new FileReader(dataFile);
        BufferedReader BRdata = new BufferedReader(FRdata);
        StringTokenizer Tdata;
        String Ldata;
        int DIM;

        System.out.println("Reading LOP instance data from '" + dataFile.getName() + "'...");

        // The first line is a dimension count: a nonzero value means a table whose equations are
        // generated, and 0 means cells and equations are listed explicitly.
        Ldata = BRdata.readLine();
        Ldata = Ldata.trim();
        DIM = Integer.parseInt(Ldata);
        if (DIM != 0) {
            Ldata = BRdata.readLine();
            Tdata = new StringTokenizer(Ldata);
            int tempDim;
            int[] s = new int[DIM];
            int maxs = 0;
            cspData.ncell = 1;
            for (int i = 0; i < DIM; i++) {
                tempDim = Integer.parseInt(Tdata.nextToken());
                // Each size in the file is one less than the extent used. For example, file sizes
                // 2 and 3 give s = {3, 4}, so index 0 along each dimension is the extra total
                // position.
                s[i] = tempDim + 1;
                // ncell is the product of the extents, for example 3 * 4 = 12 cells for s = {3,
                // 4}.
                cspData.ncell *= s[i];
                if (s[i] > maxs) {
                    maxs = s[i];
                }
            }
            if (cspData.ncell < 1) {
                System.out.println("invalid number of cells in file: " + dataFile.getName() + " \n");
            }
            if (cspData.ncell > Integer.MAX_VALUE) {
                System.out.println("too many cells in file: " + dataFile.getName() + " \n");
            }
            System.out.println("CSP has " + cspData.ncell + " cells");
            // All per-cell arrays have length ncell + 1 because cells are numbered from 1 and slot
            // 0 is unused. zeros is left all zero here.
            cspData.hashVars = new ArrayList<String>(cspData.ncell + 1);
            cspData.pos = new int[1 + cspData.ncell];
            cspData.val = new int[1 + cspData.ncell];
            cspData.w = new int[1 + cspData.ncell];
            cspData.status = new char[1 + cspData.ncell];
            cspData.lb = new double[1 + cspData.ncell];
            cspData.ub = new double[1 + cspData.ncell];
            cspData.lpl = new double[1 + cspData.ncell];
            cspData.upl = new double[1 + cspData.ncell];
            cspData.spl = new double[1 + cspData.ncell];
            cspData.zeros = new int[1 + cspData.ncell];
            cspData.primaries = new int[1 + cspData.ncell];
            List primaryListTemp = new ArrayList();
            int nPrimariesTemp = 0;
            String hashTemp;
            // Placeholder at index 0 so that hashVars.get(i) and indexOf line up with cell numbers
            // starting at 1.
            cspData.hashVars.add("");
            // The generators address cells only by their position in this loop, so the cell lines
            // must appear in the order they assume. The coordinate tokens are kept only as the
            // cell key.
            for (int i = 1; i <= cspData.ncell; i++) {
                Ldata = BRdata.readLine();
                Tdata = new StringTokenizer(Ldata);
                hashTemp = "";
                for (int k = 0; k < DIM; k++) {
                    // The key joins the DIM coordinate tokens, each followed by a space, so two
                    // coordinates such as "0" and "2" give "0 2 ".
                    hashTemp += Tdata.nextToken() + " ";
                }
                cspData.hashVars.add(hashTemp);
                cspData.pos[i] = i;
                // In this format val and w may be written as decimals. The cast to int truncates
                // them, so 12.7 becomes 12.
                cspData.val[i] = (int) Double.parseDouble(Tdata.nextToken());
                cspData.w[i] = (int) Double.parseDouble(Tdata.nextToken());
                cspData.status[i] = Tdata.nextToken().charAt(0);
                // Cells with status 'u' are primaries: they are listed by cell number, flagged in
                // primaries, and their values are added to sumPrimaries.
                if (cspData.status[i] == 'u') {
                    primaryListTemp.add(i);
                    cspData.primaries[i] = 1;
                    cspData.sumPrimaries += cspData.val[i];
                    nPrimariesTemp++;
                } else {
                    cspData.primaries[i] = 0;
                }
                cspData.lb[i] = Double.parseDouble(Tdata.nextToken());
                cspData.ub[i] = Double.parseDouble(Tdata.nextToken());
                cspData.lpl[i] = Double.parseDouble(Tdata.nextToken());
                cspData.upl[i] = Double.parseDouble(Tdata.nextToken());
                cspData.spl[i] = Double.parseDouble(Tdata.nextToken());
            }
            cspData.nPrimaries = nPrimariesTemp;
            cspData.primaryList = primaryListTemp;
            // The equation count is one equation per line of the table along each dimension. For s
            // = {3, 4} that is 3 + 4 = 7. For s = {2, 3, 4} it is 6 + 8 + 12 = 26.
            switch (DIM) {
                case 2:
                cspData.neqs = 0;
                    for (int j = 0; j < DIM; j++) {
                        cspData.neqs += s[j];
                    }
                break;
                case 3:
                    cspData.neqs = s[0] * s[1] + s[0] * s[2] + s[1] * s[2];
                break;
                case 4:
                     cspData.neqs = s[0] * s[1] * s[2] + s[0] * s[1] * s[3] + s[0] * s[3] * s[2] + s[3] * s[1] * s[2];
                break;
                default:
                // A DIM outside 2 to 4 returns -1 here, after the cell arrays have already been
                // written into cspData.
                System.out.println("Number of dimensions not sopported for this input format: DIM " + DIM);
                 return -1;
            }
            // Equation rows are numbered from 1. In m, listEqPos and listEqCoef, column or slot 0
            // of each row holds the number of terms.
            cspData.b = new double[1 + cspData.neqs];
            cspData.m = new int[1 + cspData.neqs][1 + cspData.ncell];
            cspData.listEqPos = new int[1 + cspData.neqs][1 + cspData.ncell];
            cspData.listEqCoef = new int[1 + cspData.neqs][1 + cspData.ncell];
            switch (DIM) {
                case 2:
                    generateEquations2(s);
                break;
                case 3:
                    generateEquations3(s);
                break;
                case 4:
                    generateEquations4(s);
                break;
                default:
                System.out.println("Format not sopported: DIM " + DIM);
                return -1;
            }
            if (cspData.neqs < 1)
            {
                System.out.println("Invalid number of equations in file: " + dataFile.getName() + " \n");
            }
            if (cspData.neqs > Integer.MAX_VALUE) {
                System.out.println("Too many equations in file: " + dataFile.getName() + " \n");
            }
            System.out.println("CSP has " + cspData.neqs + " equations");

        } else {
            // Explicit format: a cell count line, one line per cell with a single-token key, an
            // equation count line, then one line per equation.
            Ldata = BRdata.readLine();
            Ldata = Ldata.trim();
            cspData.ncell = Integer.parseInt(Ldata);
            if (cspData.ncell < 1) {
                System.out.println("Invalid number of cells in file: " + dataFile.getName() + " \n");
                return -1;
            }
            if (cspData.ncell > Integer.MAX_VALUE) {
                System.out.println("Too many cells in file: " + dataFile.getName() + " \n");
                return -1;
            }
            System.out.println("CSP has " + cspData.ncell + " cells");

            cspData.hashVars = new ArrayList<String>(cspData.ncell + 1);
            cspData.pos = new int[1 + cspData.ncell];
            cspData.val = new int[1 + cspData.ncell];
            cspData.w = new int[1 + cspData.ncell];
            cspData.status = new char[1 + cspData.ncell];
            cspData.lb = new double[1 + cspData.ncell];
            cspData.ub = new double[1 + cspData.ncell];
            cspData.lpl = new double[1 + cspData.ncell];
            cspData.upl = new double[1 + cspData.ncell];
            cspData.spl = new double[1 + cspData.ncell];
            cspData.zeros = new int[1 + cspData.ncell];
            cspData.primaries = new int[1 + cspData.ncell];
            List primaryListTemp = new ArrayList();
            int nPrimariesTemp = 0;
            cspData.hashVars.add("");
            for (int i = 1; i <= cspData.ncell; i++) {
                Ldata = BRdata.readLine();
                Tdata = new StringTokenizer(Ldata);
                cspData.hashVars.add(Tdata.nextToken());
                cspData.pos[i] = i;
                // Unlike the generated format, val and w must be integer literals here, or
                // parseInt throws NumberFormatException.
                cspData.val[i] = Integer.parseInt(Tdata.nextToken());
                cspData.w[i] = Integer.parseInt(Tdata.nextToken());
                cspData.status[i] = Tdata.nextToken().charAt(0);
                if (cspData.status[i] == 'u') {
                    primaryListTemp.add(i);
                    cspData.primaries[i] = 1;
                    cspData.sumPrimaries += cspData.val[i];
                    nPrimariesTemp++;
                } else {
                    cspData.primaries[i] = 0;
                }
                cspData.lb[i] = Double.parseDouble(Tdata.nextToken());
                cspData.ub[i] = Double.parseDouble(Tdata.nextToken());
                cspData.lpl[i] = Double.parseDouble(Tdata.nextToken());
                cspData.upl[i] = Double.parseDouble(Tdata.nextToken());
                cspData.spl[i] = Double.parseDouble(Tdata.nextToken());
            }
            cspData.nPrimaries = nPrimariesTemp;
            cspData.primaryList = primaryListTemp;

            // A count below 1 is only reported. The loop below then reads no equations.
            Ldata = BRdata.readLine();
            Ldata = Ldata.trim();
            cspData.neqs = Integer.parseInt(Ldata);
            if (cspData.neqs < 1) {
                System.out.println("Invalid number of equations in file: " + dataFile.getName() + " \n");
            }
            if (cspData.neqs > Integer.MAX_VALUE) {
                System.out.println("Too many equations in file: " + dataFile.getName() + " \n");
            }
            System.out.println("CSP has " + cspData.neqs + " equations");

            cspData.b = new double[1 + cspData.neqs];
            cspData.m = new int[1 + cspData.neqs][1 + cspData.ncell];
            cspData.listEqPos = new int[1 + cspData.neqs][1 + cspData.ncell];
            cspData.listEqCoef = new int[1 + cspData.neqs][1 + cspData.ncell];

            // Each equation line has the form text:terms. The terms are pairs of a cell key and an
            // integer coefficient, listed in the file's order.
            for (int i = 1; i <= cspData.neqs; i++) {
                int cEq = 0;
                Ldata = BRdata.readLine();
                // End of file before all declared equations have been read ends the load with -1.
                if (Ldata == null) {
                    System.out.println("CSP error reading equations number");
                    return -1;
                }
                // Text before the first colon is ignored, and so is anything after a second colon.
                String[] aux = Ldata.split(":");
                if (aux.length < 2) {
                    System.out.println("Bad equation:\n" + Ldata);
                    return -1;
                }
                aux[1] = aux[1].replaceAll("[ [ ]]", " ");
                // Parentheses become spaces, so a term written as "(key 1)" splits into the two
                // tokens the loop expects.
                aux[1] = aux[1].replaceAll("[()]", " ");
                Tdata = new StringTokenizer(aux[1]);
                // The term count is the number of tokens halved, so each key must be followed by
                // exactly one coefficient.
                cspData.m[i][0] = Tdata.countTokens() / 2;
                cspData.listEqPos[i][0] = Tdata.countTokens() / 2;
                cspData.listEqCoef[i][0] = Tdata.countTokens() / 2;
                while (Tdata.hasMoreTokens()) {
                    cEq++;
                    // indexOf returns the first cell whose key matches exactly. A key absent from
                    // the cell list gives -1, and the store into the arrays then throws.
                    int idx = cspData.hashVars.indexOf(Tdata.nextToken());
                    int coefficient = Integer.parseInt(Tdata.nextToken());
                    cspData.m[i][idx] = coefficient;
                    cspData.listEqPos[i][cEq] = idx;
                    cspData.listEqCoef[i][cEq] = coefficient;
                    if (coefficient == -1) { // the cell with coefficient -1 gives the right-hand side
                        cspData.b[i] = cspData.val[idx];
                    }
                }
            }
        }
        // On success the cell count is returned. Callers use -1 as the failure signal.
        return cspData.ncell;
    }

    /**
     * Builds the four equation families for a 4-D table. Family offsets are 0, s1*s2*s3, plus
     * s1*s2*s4, plus s1*s4*s3. Within each family, the equation number is a one-to-one function of
     * the three fixed indices, so rows 1 to neqs are each filled once. In every equation the a = 0
     * cell gets -1 and the others get +1, and b is that cell's value. Cells are numbered row-major:
     * cell (i0, i1, i2, i3) is i0*s2*s3*s4 + i1*s3*s4 + i2*s4 + i3 + 1.
     */
    private void generateEquations4(int[] s){
        /*
         * One family of equations per dimension: each equation runs along that
         * dimension, the first cell (coefficient -1) being the total of the others.
         */
        int s1 = s[0];
        int s2 = s[1];
        int s3 = s[2];
        int s4 = s[3];
        int cEq= 0;
        // First family: the last coordinate varies and cells are consecutive. For example, with s
        // = {2, 2, 2, 3}, fixing i = 1, j = 0 and k = 1 gives equation 1 + 4 + 1 = 6 over cells
        // 16, 17 and 18.
        for (int i=0; i<s1; i++){
            for (int j=0;j<s2; j++){
                for (int k=0; k<s3; k++){
                    cEq=0;
                    int equ = k+(i*s2*s3)+(j*s3)+1;
                    cspData.m[equ][0] = s4;
                    cspData.listEqCoef[equ][0] = s4;
                    cspData.listEqPos[equ][0] = s4;
                    cspData.b[equ] = cspData.val[(i*s2*s3*s4)+(j*s3*s4)+k*s4+1];
                    for(int a=0; a<s4; a++){
                        cEq++;
                        cspData.m[equ][(i*s2*s3*s4)+(j*s3*s4)+k*s4+a+1] = (a != 0) ? 1 : -1;
                        cspData.listEqCoef[equ][cEq] = (a != 0) ? 1 : -1;
                        cspData.listEqPos[equ][cEq] = (i*s2*s3*s4)+(j*s3*s4)+k*s4+a+1;
                    }
                }
            }
        }
        // The second family's numbers start after the s1*s2*s3 equations of the first family; its
        // cells vary with a along s3, at stride s4.
        int auxEq = s1*s2*s3;
        for (int i=0; i<s1; i++){
            for (int j=0;j<s2; j++){
                for (int k=0; k<s4; k++){
                    cEq=0;
                    int equ = k+(i*s2*s4)+(j*s4)+1+auxEq;
                    cspData.m[equ][0] = s3;
                    cspData.listEqCoef[equ][0] = s3;
                    cspData.listEqPos[equ][0] = s3;
                    // The b index is the same expression as the cell index below with a = 0, so b
                    // always equals the value of the -1 cell. The same holds in the next two
                    // families.
                    cspData.b[equ] = cspData.val[(i*s2*s3*s4)+(j*s3*s4)+k+1];
                    for(int a=0; a<s3; a++){
                        cEq++;
                        cspData.m[equ][(i*s2*s3*s4)+(j*s3*s4)+a*s4+k+1] = (a != 0) ? 1 : -1;
                        cspData.listEqCoef[equ][cEq] = (a != 0) ? 1 : -1;
                        cspData.listEqPos[equ][cEq] = (i*s2*s3*s4)+(j*s3*s4)+a*s4+k+1;
                    }
                }
            }
        }
        // The third family's numbers start after the first two families; its cells vary with a
        // along s2, at stride s3*s4, and k has stride s4.
        auxEq += s1*s2*s4;
        for (int i=0; i<s1; i++){
            for (int j=0;j<s4; j++){
                for (int k=0; k<s3; k++){
                    cEq=0;
                    int equ = k+(i*s3*s4)+(j*s3)+1+auxEq;
                    cspData.m[equ][0] = s2;
                    cspData.listEqCoef[equ][0] = s2;
                    cspData.listEqPos[equ][0] = s2;
                    cspData.b[equ] = cspData.val[(i*s2*s3*s4)+(k*s4)+(j)+1];
                    for(int a=0; a<s2; a++){
                        cEq++;
                        cspData.m[equ][(i*s2*s3*s4)+(a*s3*s4)+(k*s4)+j+1] = (a != 0) ? 1 : -1;
                        cspData.listEqCoef[equ][cEq] = (a != 0) ? 1 : -1;
                        cspData.listEqPos[equ][cEq] = (i*s2*s3*s4)+(a*s3*s4)+(k*s4)+j+1;
                    }
                }
            }
        }
        // The fourth family is indexed by i over s4, j over s2 and k over s3, and its cells vary
        // with a along s1, at stride s2*s3*s4; j has stride s3*s4 and k stride s4.
        auxEq += s1*s4*s3;
        for (int i=0; i<s4; i++){
            for (int j=0;j<s2; j++){
                for (int k=0; k<s3; k++){
                    cEq=0;
                    int equ = k+(i*s2*s3)+(j*s3)+1+auxEq;
                    cspData.m[equ][0] = s1;
                    cspData.listEqCoef[equ][0] = s1;
                    cspData.listEqPos[equ][0] = s1;
                    cspData.b[equ] = cspData.val[(j*s3*s4)+(k*s4)+(i)+1];
                    for(int a=0; a<s1; a++){
                        cEq++;
                        cspData.m[equ][(a*s2*s3*s4)+(j*s3*s4)+(k*s4)+(i)+1] = (a != 0) ? 1 : -1;
                        cspData.listEqCoef[equ][cEq] = (a != 0) ? 1 : -1;
                        cspData.listEqPos[equ][cEq] = (a*s2*s3*s4)+(j*s3*s4)+(k*s4)+(i)+1;
                    }
                }
            }
        }
    }

    /**
     * Builds the three equation families for a 3-D table whose cells are numbered row-major: cell
     * (i, j, k) is i*s2*s3 + j*s3 + k + 1. Each family fixes two coordinates and runs along the
     * third, with the index-0 cell at -1 and as right-hand side. The families occupy rows 1 to
     * s1*s2, the next s1*s3 rows, then the last s2*s3 rows.
     */
    private void generateEquations3(int[] s){
        /*
         * One family of equations per dimension: each equation runs along that
         * dimension, the first cell (coefficient -1) being the total of the others.
         */
        int s1 = s[0];
        int s2 = s[1];
        int s3 = s[2];
        int cEq= 0;
        for (int i=0; i<s1; i++){
            for (int j=0;j<s2; j++){
                cEq=0;
                // First family, along k. With s = {2, 3, 4}, fixing i = 1 and j = 2 gives equation
                // 6 over cells 21 to 24, with b = val[21].
                int equ = j+i*s2+1;
                cspData.m[equ][0] = s3;
                cspData.listEqCoef[equ][0] = s3;
                cspData.listEqPos[equ][0] = s3;
                cspData.b[equ] = cspData.val[i*s2*s3+j*s3+1];
                for(int k=0; k<s3; k++){
                    cEq++;
                    cspData.m[equ][i*s2*s3+j*s3+k+1] = (k != 0) ? 1 : -1;
                    cspData.listEqCoef[equ][cEq] = (k != 0) ? 1 : -1;
                    cspData.listEqPos[equ][cEq] = i*s2*s3+j*s3+k+1;
                }

            }
        }
        // Second family, along the middle coordinate with stride s3. With s = {2, 3, 4}, fixing i
        // = 0 and j = 1 gives equation 8 over cells 2, 6 and 10.
        int auxEq = s1*s2;
        for (int i=0; i<s1; i++){
            for (int j=0;j<s3; j++){
                cEq=0;
                int equ = j+i*s3+1+auxEq;
                cspData.m[equ][0] = s2;
                cspData.listEqCoef[equ][0] = s2;
                cspData.listEqPos[equ][0] = s2;
                cspData.b[equ] = cspData.val[i*s2*s3+j+1];
                for(int k=0; k<s2; k++){
                    cEq++;
                    cspData.m[equ][i*s2*s3+k*s3+j+1] = (k != 0) ? 1 : -1;
                    cspData.listEqCoef[equ][cEq] = (k != 0) ? 1 : -1;
                    cspData.listEqPos[equ][cEq] = i*s2*s3+k*s3+j+1;
                }

            }
        }
        // Third family, along the first coordinate with stride s2*s3. With s = {2, 3, 4}, fixing i
        // = 0 and j = 0 gives equation 15 over cells 1 and 13.
        auxEq += s1*s3;
        for (int i=0; i<s2; i++){
            for (int j=0;j<s3; j++){
                cEq=0;
                int equ = j+i*s3+1+auxEq;
                cspData.m[equ][0] = s1;
                cspData.listEqCoef[equ][0] = s1;
                cspData.listEqPos[equ][0] = s1;
                cspData.b[equ] = cspData.val[i*s3+j+1];
                for(int k=0; k<s1; k++){
                    cEq++;
                    cspData.m[equ][k*s3*s2+i*s3+j+1] = (k != 0) ? 1 : -1;
                    cspData.listEqCoef[equ][cEq] = (k != 0) ? 1 : -1;
                    cspData.listEqPos[equ][cEq] = k*s3*s2+i*s3+j+1;
                }

            }
        }
        auxEq += s2*s3;
    }

    /**
     * Builds s1 row equations followed by s2 column equations for a 2-D table stored row by row.
     * In each equation the first cell is at -1 and holds the right-hand side.
     */
    private void generateEquations2(int[] s){
        int s1 = s[0]; // rows
        int s2 = s[1]; // columns
        int cEq= 0;
        for (int i = 1; i <= s1; i++){
            cEq=0;
            cspData.m[i][0] = s2;
            cspData.listEqCoef[i][0] = s2;
            cspData.listEqPos[i][0] = s2;
            // Row i covers cells (i-1)*s2 + 1 to i*s2. With s = {3, 4}, row 2 is cells 5 to 8,
            // with -1 on cell 5 and b = val[5].
            cspData.b[i] = cspData.val[(i-1)*s2+1];
            for (int k = 0; k < s2; k++){
                cEq++;
                cspData.m[i][(i-1)*s2+k+1] = (k != 0) ? 1 : -1;
                cspData.listEqCoef[i][cEq] = (k != 0) ? 1 : -1;
                cspData.listEqPos[i][cEq] = (i-1)*s2+k+1;
            }
        }
        // Column equations are numbered s1 + i and take every s2-th cell starting at cell i. With
        // s = {3, 4}, column 2 is equation 5 over cells 2, 6 and 10, with b = val[2].
        for (int i = 1; i <= s2; i++){
            cEq=0;
            cspData.m[i+s1][0] = s1;
            cspData.listEqCoef[i+s1][0] = s1;
            cspData.listEqPos[i+s1][0] = s1;
            cspData.b[i+s1] = cspData.val[i];
            for (int k = 0; k < s1; k++){
                cEq++;
                cspData.m[i+s1][(i-1+(k*s2))+1] = (k != 0) ? 1 : -1;
                cspData.listEqCoef[i+s1][cEq] = (k != 0) ? 1 : -1;
                cspData.listEqPos[i+s1][cEq] = (i-1+(k*s2))+1;
            }
        }
    }

    /**
     * Cells are merged first because cleanDuplicatedCells rebuilds listEqPos in ascending cell
     * order, so the positional comparison in cleanDuplicatedEquations then sees equations with the
     * same cells identically.
     */
    void cleanMatrix(){
        int nDeleted = cleanDuplicatedCells();
        System.out.println("Duplicated cells " + nDeleted);
        nDeleted = cleanDuplicatedEquations();
        System.out.println("Duplicated equations " + nDeleted);
        System.out.println("Final problem " + cspData.ncell + " cells x " + cspData.neqs + " equations");
    }

    /**
     * Drops every later equation whose position list exactly matches that of an earlier kept
     * equation, then compacts m, b and the term lists. Returns the number dropped. Coefficients
     * and right-hand sides are not compared, so the first equation of each matching group is the
     * one kept.
     */
    public int cleanDuplicatedEquations(){
    	int i, j, c, aux;
        int neqs = cspData.neqs;
        int ncell = cspData.ncell;
        // The old matrix and right-hand sides are copied because the cspData arrays are
        // reallocated at the new size before being refilled.
        int[][] mtemp = new int[1 + cspData.neqs][1 + cspData.ncell];
        int[][] postemp = new int[1 + cspData.neqs][1 + cspData.ncell];
        int[][] coeftemp = new int[1 + cspData.neqs][1 + cspData.ncell];
        int[] erased = new int[1 + cspData.neqs];
        double[] rhstemp  = new double[1 + cspData.neqs];
        for (i = 1; i <= neqs; i++) {
            rhstemp[i] = cspData.b[i];
            erased[i] = 0;
            for (j=0;j<=cspData.listEqPos[i][0];j++){
                postemp[i][j]=cspData.listEqPos[i][j];
                coeftemp[i][j]=cspData.listEqCoef[i][j];
            }
            for(j=0;j<=ncell;j++){
                mtemp[i][j] = cspData.m[i][j];
            }
        }
        int c1=1;
        c = 0;
        aux=0;
        for (i = 1; i <= neqs; i++) {
            for (int i2 = i+1; i2 <= neqs; i2++) {
            	// Only kept equations can erase others. Because an exact match is transitive, each
            	// duplicate is counted once in c.
            	if(erased[i]==0){
            		aux=1;
	                // Equations match only if they have the same term count and the same cell in
	                // every slot, in the same order.
	                if(cspData.listEqPos[i][0]!=cspData.listEqPos[i2][0]){
	                    aux=0;
	                }else{
	                    for(j=1;j<=cspData.listEqPos[i][0];j++){
	                        if(cspData.listEqPos[i][j]!=cspData.listEqPos[i2][j]){
	                           aux=0;
	                        }
	                    }
	                    if(aux!=0){
	                        erased[i2]=1;
	                        c++;
	                    }
	                }
            	}
            }
        }
        // neqs shrinks by the number of erased rows, and the arrays below get exactly that many
        // rows.
        cspData.neqs -=c;
        cspData.m = new int[1 + cspData.neqs][1 + ncell];
        cspData.b = new double[1 + cspData.neqs];
        cspData.listEqPos = new int[1 + cspData.neqs][1 + ncell];
        cspData.listEqCoef = new int[1 + cspData.neqs][1 + ncell];
        int nEq = 0;
        for (i = 1; i <= neqs; i++) {
            if(erased[i]==0){
                nEq++;
                int nVals = 0;
                // Scanning from j = 0 puts the nonzero count m[row][0] into slot 0 first, so cell
                // entries start at slot 1 in ascending cell order. This relies on the count being
                // nonzero.
                for (j=0;j<=ncell;j++){
                    cspData.m[nEq][j] = mtemp[i][j];
                    if (mtemp[i][j]!=0){
                        cspData.listEqPos[nEq][nVals] = j;
                        cspData.listEqCoef[nEq][nVals] = mtemp[i][j];
                        nVals++;
                    }
                }
                // Slot 0 of listEqPos is then overwritten with the term count. listEqCoef slot 0
                // keeps the same count from the scan.
                cspData.listEqPos[nEq][0] = mtemp[i][0];
                cspData.b[nEq] = rhstemp[i];
            }
        }
        return c;
    }

    /**
     * Finds pairs of cells tied by a two-term equation whose coefficients cancel, and folds the
     * higher-numbered cell into the lower one. It then removes those cells and equations,
     * renumbers everything that remains, and records each removed key's surviving key. Returns the
     * number of cells removed.
     */
    public int cleanDuplicatedCells(){
        int ncell = cspData.ncell;
        int[] postemp = new int[1 + ncell];
        int[] valtemp = new int[1 + ncell];
        int[] wtemp = new int[1 + ncell];
        char[] statustemp = new char[1 + ncell];
        double[] lbtemp = new double[1 + ncell];
        double[] ubtemp = new double[1 + ncell];
        double[] lpltemp = new double[1 + ncell];
        double[] upltemp = new double[1 + ncell];
        double[] spltemp = new double[1 + ncell];
        int[] zerostemp = new int[1 + ncell];
        int[] primariestemp = new int[1 + ncell];
        ArrayList<String> hashtemp = new ArrayList<String>(cspData.ncell + 1);
        int[] erased = new int[1 + ncell];
        for (int i=1; i<=ncell; i++){
            postemp[i]=cspData.pos[i];
            valtemp[i]=cspData.val[i];
            wtemp[i]=cspData.w[i];
            statustemp[i]=cspData.status[i];
            lbtemp[i]=cspData.lb[i];
            ubtemp[i]=cspData.ub[i];
            lpltemp[i]=cspData.lpl[i];
            upltemp[i]=cspData.upl[i];
            spltemp[i]=cspData.spl[i];
            zerostemp[i]=cspData.zeros[i];
            primariestemp[i]=cspData.primaries[i];
            erased[i]=0;
        }
        // hashtemp keeps the old keys, including the placeholder at 0, so that old cell numbers
        // still index it after hashVars is replaced.
        hashtemp.addAll(cspData.hashVars);

        int i, j;
        int neqs = cspData.neqs;
        int[][] m = new int[1 + cspData.neqs][1 + cspData.ncell];
        int[][] pos = new int[1 + cspData.neqs][1 + cspData.ncell];
        int[][] coef = new int[1 + cspData.neqs][1 + cspData.ncell];
        int[] eqdeleted = new int[1 + cspData.neqs];
        double[] rhs  = new double[1 + neqs];
        for (i = 1; i <= neqs; i++) {
            rhs[i] = cspData.b[i];
            eqdeleted[i] = 0;
            for (j=0;j<=cspData.listEqPos[i][0];j++){
                pos[i][j]=cspData.listEqPos[i][j];
                coef[i][j]=cspData.listEqCoef[i][j];
            }
            for(j=0;j<=cspData.ncell;j++){
                m[i][j] = cspData.m[i][j];
            }
        }

        // two-cell equations with opposite coefficients make one cell a duplicate of the other
        int c = 0;
        int c2 = 0;
        for (i = 1; i <= neqs; i++) {
            // For example, terms (7, +1) and (3, -1) sum to 0, so cell 7 maps to cell 3 and the
            // equation is marked for deletion. A cell already mapped keeps its first target.
            if ((pos[i][0] == 2) && (coef[i][1] + coef[i][2] == 0)) {
                if(pos[i][1]>=pos[i][2]){
                    if(erased[pos[i][1]]==0){
                        c++;
                        erased[pos[i][1]]=pos[i][2];
                    }
                }else{
                    if(erased[pos[i][2]]==0){
                        c++;
                        erased[pos[i][2]]=pos[i][1];
                    }
                }
                // Every matching two-term equation is counted in c2 and dropped, whether or not it
                // mapped a new cell.
                eqdeleted[i] = 1;
                c2++;
            }
        }
        for (i=1; i<=neqs; i++){
            if(eqdeleted[i]==0){
                // Targets are always lower-numbered cells, so a descending scan also handles
                // chains. If 7 maps to 5 and 5 maps to 3, the coefficient moved onto 5 is visited
                // again and moved onto 3.
                for(j=ncell; j>=1;j--){
                    if(m[i][j]!=0&&erased[j]!=0){
                        int val=m[i][j];
                        m[i][j]=0;
                        // Slot 0 tracks the term count. Merging onto an existing term removes one
                        // term, and the sum cancelling to zero removes one more. For example, +1
                        // moved onto -1 lowers the count by 2.
                        if(m[i][erased[j]]!=0){
                            m[i][0] -= 1;
                        }
                        m[i][erased[j]]+=val;
                        if(m[i][erased[j]]==0){
                            m[i][0] -= 1;
                        }
                    }
                }
                // Equations left with no terms are marked deleted and counted in c2, so that they
                // are not copied below.
                if(m[i][0]==0){
                    eqdeleted[i]=1;
                    c2++;
                }
            }
        }
        cspData.ncell -= c;
        cspData.removedHashVars=new HashMap<String, String>();
        for(i=1; i<=ncell; i++){
            if(erased[i]!=0){
                String sFrom = cspData.hashVars.get(i);
                String sTo = cspData.hashVars.get(erased[i]);
                // Keys are visited in ascending order and targets are lower, so a target that was
                // itself removed is already in the map. Its final survivor is stored instead: with
                // 3 mapped to 1 and 5 mapped to 3, key 5 maps to key 1.
                if(cspData.removedHashVars.containsKey(sTo)){
                    cspData.removedHashVars.put(sFrom,cspData.removedHashVars.get(sTo));
                }else{
                    cspData.removedHashVars.put(cspData.hashVars.get(i),cspData.hashVars.get(erased[i]));
                }
            }
        }
        // Per-cell arrays are reallocated at the reduced size and refilled in the original order,
        // skipping removed cells.
        cspData.pos = new int[1 + cspData.ncell];
        cspData.val = new int[1 + cspData.ncell];
        cspData.w = new int[1 + cspData.ncell];
        cspData.status = new char[1 + cspData.ncell];
        cspData.lb = new double[1 + cspData.ncell];
        cspData.ub = new double[1 + cspData.ncell];
        cspData.lpl = new double[1 + cspData.ncell];
        cspData.upl = new double[1 + cspData.ncell];
        cspData.spl = new double[1 + cspData.ncell];
        cspData.zeros = new int[1 + cspData.ncell];
        cspData.primaries = new int[1 + cspData.ncell];
        cspData.hashVars = new ArrayList<String>(cspData.ncell + 1);
        cspData.hashVars.add("");
        // The primary list, count and sum are recomputed from status using the new cell numbers.
        cspData.primaryList = new ArrayList<Integer>();
        cspData.sumPrimaries = 0;
        cspData.nPrimaries = 0;
        int i1 = 1;
        for (i = 1; i <= ncell; i++) {
            if (erased[i]==0) {
                // pos carries the cell's number from the file, since readData set pos[i] = i,
                // while i1 is its new number.
                cspData.pos[i1] = postemp[i];
                cspData.val[i1] = valtemp[i];
                cspData.w[i1] = wtemp[i];
                cspData.status[i1] = statustemp[i];
                cspData.lb[i1] = lbtemp[i];
                cspData.ub[i1] = ubtemp[i];
                cspData.lpl[i1] = lpltemp[i];
                cspData.upl[i1] = upltemp[i];
                cspData.spl[i1] = spltemp[i];
                cspData.zeros[i1] = zerostemp[i];
                cspData.primaries[i1] = primariestemp[i];
                cspData.hashVars.add(hashtemp.get(i));
                if (cspData.status[i1] == 'u') {
                    cspData.primaryList.add(i1);
                    cspData.nPrimaries++;
                    cspData.sumPrimaries += valtemp[i];
                }
            i1++;
            }
        }

        cspData.neqs -= c2;
        cspData.m = new int[1 + cspData.neqs][1 + cspData.ncell];
        cspData.b = new double[1 + cspData.neqs];
        i1 = 1;
        int i2 = 1;
        for (i = 1; i <= neqs; i++) {
            int nZeros = 0;
            if (eqdeleted[i]==0) {
                int j1 = 1;
                // Columns of removed cells are skipped, so column j1 of the new matrix matches new
                // cell number j1.
                for (j = 1; j <= ncell; j++) {
                    if (erased[j]==0) {
                        cspData.m[i1][j1] = m[i][j];
                        if (m[i][j]!=0) {
                            nZeros++;
                        }
                        j1++;
                    }
                }
                // Slot 0 is reset to the number of nonzero coefficients left in the compacted row.
                cspData.m[i1][0] = nZeros;
                cspData.b[i1] = rhs[i];
                i1++;
            }
        }
        // The term lists are rebuilt from m in the same way as in cleanDuplicatedEquations. The
        // count goes into slot 0, and the cells follow from slot 1 in ascending order.
        cspData.listEqPos = new int[1 + cspData.neqs][1 + cspData.ncell];
        cspData.listEqCoef = new int[1 + cspData.neqs][1 + cspData.ncell];
        for(i=1; i<=cspData.neqs; i++){
            int nVal=0;
            for (j=0;j<=cspData.ncell;j++){
                if (cspData.m[i][j]!=0){
                    cspData.listEqCoef[i][nVal]=cspData.m[i][j];
                    cspData.listEqPos[i][nVal]=j;
                    nVal++;
                }
            }
            cspData.listEqPos[i][0]=cspData.m[i][0];
        }
        return c;
	}
}
