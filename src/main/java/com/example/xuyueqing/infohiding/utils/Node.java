/*
 * Linked-list node carrying a matrix together with its dimensions and rank.
 */
package com.example.xuyueqing.infohiding.utils;

public class Node {
    public Node next;
    public int rowCount;
    public int colCount;
    public int rank;
    public int[][] matrix;

}
