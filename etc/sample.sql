begin
  dbms_output.enable(1000000);
  for r in (select inst_id, sid, serial#, username, status from gv$session order by inst_id, sid) loop
    dbms_output.put_line(r.inst_id || '|' || r.sid || ',' || r.serial# || '|' || r.username || '|' || r.status);
  end loop;
end;
&
